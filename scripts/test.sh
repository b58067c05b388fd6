#!/usr/bin/env bash
# Builds the library (with the player-process stand-in) and runs every test under Xvfb.
set -euo pipefail
cd "$(dirname "$0")/.."
xvfb-run -a -s "-screen 0 1600x1000x24" mvn -B verify "$@"
