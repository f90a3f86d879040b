#!/bin/bash
# Compiles src/main/res together with the res/ folders of the unpacked AARs (target/aars/*)
# into target/resources.apk and writes R.java for the app package and each AAR package
# into target/generated-sources/r.
# usage: aapt-package.sh <basedir> <builddir>
set -euo pipefail
base=$1
build=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }

res_args=()
pkgs=()
for d in "$build"/aars/*/; do
  d=${d%/}
  # only AARs that carry resources (non-empty R.txt) need -S and an R class
  [ -s "$d/R.txt" ] || continue
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

rdir="$build/generated-sources/r"
rm -rf "$rdir"
mkdir -p "$rdir"
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

aapt package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" \
  "${res_args[@]}" \
  "${assets[@]}" \
  -I "$fw" \
  --extra-packages "$extra" \
  -J "$rdir" \
  -F "$build/resources.apk"
