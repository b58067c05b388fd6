#!/usr/bin/env bash
# Builds the libVLC asset that LinuxPlatformTools.checkInitVLC unpacks into <app>/LIBVLC, from the
# libVLC that Debian's packages installed (libvlc5, libvlccore9, vlc-plugin-base):
#   libvlc.so* and libvlccore.so* at the top level, the plugins under vlc/plugins/.
# Symbolic links are stored as the files they point to.
# Usage: make-vlclibs-zip.sh OUTPUT_ZIP
set -euo pipefail

out=${1:?usage: $0 OUTPUT_ZIP}
libdir=/usr/lib/$(uname -m)-linux-gnu

for f in "$libdir"/libvlc.so.5 "$libdir"/libvlccore.so.9 "$libdir"/vlc/plugins; do
    [ -e "$f" ] || { echo "$0: $f is missing; install libvlc5, libvlccore9 and vlc-plugin-base" >&2; exit 1; }
done

mkdir -p "$(dirname "$out")"
out=$(cd "$(dirname "$out")" && pwd)/$(basename "$out")
rm -f "$out"
cd "$libdir"
zip -q -r "$out" libvlc.so* libvlccore.so* vlc/plugins
