#!/bin/bash
# Unpack AARs copied by maven-dependency-plugin, put their classes on the class path
# (target/classes), run aapt to build the resource APK and R.java for the app and every
# library package, and write Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
BASE=$(pwd)
T=$BASE/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  # library classes (+ any bundled jars) onto the compile/test class path
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  # library resources (skip empty res/ dirs)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  # libraries whose code uses an R class have a non-empty R.txt
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(pkg_of "$d/AndroidManifest.xml")")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${RES_ARGS[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
{ set +x; } 2>/dev/null

# Robolectric's "build system API": read from the test class path by RobolectricTestRunner
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg_of "$MANIFEST")
PROPS
