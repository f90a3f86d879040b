#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into <builddir>/aar-files (main) and
# <builddir>/test-aar-files (test only): each into <builddir>/aars/<name>/ (res/, R.txt,
# AndroidManifest.xml for aapt) and its classes.jar + libs/*.jar into target/classes or
# target/test-classes, where javac, kotlinc, kapt and surefire all see them.
# usage: aar-unpack.sh <builddir>
set -euo pipefail
build=$1
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }

unpack() { # <aar-files dir> <aars dir> <classes dir>
  local src=$1 dst=$2 classes=$3
  [ -d "$src" ] || return 0
  mkdir -p "$dst" "$classes"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    local name d
    name=$(basename "$aar" .aar)
    d="$dst/$name"
    # redo when the .aar is newer than the last unpack (version change)
    if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
      rm -rf "$d"
      mkdir -p "$d"
      unzip -q -o "$aar" -d "$d"
      touch "$d/.unpacked"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$classes"; fi
    done
  done
}
unpack "$build/aar-files" "$build/aars" "$build/classes"
unpack "$build/test-aar-files" "$build/test-aars" "$build/test-classes"
