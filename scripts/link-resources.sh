#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the AARs that Maven copied to target/aar, puts their
# classes into target/classes, and links the app's, Capacitor's and every AAR's resources with
# Debian's aapt into R classes (target/generated-sources/r) and a resource APK (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-unpacked target/assets target/generated-sources/r
mkdir -p target/aar-unpacked target/classes target/assets target/generated-sources/r

resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt2's <id name="x"/> is not understood by aapt.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
    resources+=(-S "$dir/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done

cp -r src/main/assets/. target/assets/
cp "$capacitor/assets/native-bridge.js" target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -A target/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$packages"
