#!/usr/bin/env bash
# Install step: lays out a JavaFX SDK beside the Java runtime, where the product's installer puts one
# and where SPVideoPlayerProvider looks for it (<java home>/javafx-sdk-19-x64/lib) to start the video
# player process with --module-path. The JavaFX jars are the project's own JavaFX dependencies (the
# linux ones, from the local Maven repository).
# Usage: bash scripts/install-javafx-sdk.sh [java home]   (default: the java on PATH)
set -euo pipefail
cd "$(dirname "$0")/.."
java_home="${1:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"
lib="$java_home/javafx-sdk-19-x64/lib"
mkdir -p "$lib"
mvn -B -q dependency:copy-dependencies -DincludeGroupIds=org.openjfx -DincludeClassifiers=linux -DoutputDirectory="$lib"
ls "$lib"
