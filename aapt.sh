#!/bin/bash
# Unpacks the AARs copied by maven-dependency-plugin to target/aar/<scope>/<artifactId>.aar,
# puts their classes on the class path (target/classes, or target/test-classes for test scope),
# compiles all resources with aapt1 and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=(-S src/main/res)
PKGS=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  d=$T/aar-x/$scope/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  if [ "$scope" = test ]; then out=$T/test-classes; else out=$T/classes; fi
  unzip -qo "$d/classes.jar" -d "$out"
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt1 rejects <id name="x"/> (used by lifecycle-runtime, lifecycle-viewmodel, savedstate)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.cardview.R is hand-kept in src/main/java (ids pinned by res/values/public.xml)
  if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.cardview ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
  -I "$FW" --custom-package com.bridaro.marta -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$EXTRA"
set +x
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.bridaro.marta
PROPS
