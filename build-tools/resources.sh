#!/usr/bin/env bash
# Packages the app's and the AARs' resources with aapt2 (from Debian's aapt package), as a Gradle build would:
# unzips each AAR (its classes into the build's classes), compiles every res folder, links them into one
# resource apk, writes the R classes of every library package and of the two in-app library packages,
# and tells Robolectric where the resource apk is. aapt2 rather than aapt: aapt insists that attr is the
# first resource type, while R.java (and so res/values/public.xml) puts anim first. Debian's aapt2 predates
# the manifest's <queries> element, so manifest validation only warns.
# Arguments: the framework-res.apk to link against, and the build directory.
set -euo pipefail
cd "$(dirname "$0")/.."
framework="$1"
target="$2"
rm -rf "$target/aar" "$target/generated-sources/r" "$target/flat"
mkdir -p "$target/aar" "$target/flat" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
overlays=()
packages=com.tortavio.gdpr_lib:com.tortavio.ocr_lib
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$target/flat/$name.zip"
    overlays+=(-R "$target/flat/$name.zip")
    package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$package"
  fi
done
aapt2 compile --dir src/main/res -o "$target/flat/app.zip"
aapt2 link --auto-add-overlay --non-final-ids --warn-manifest-validation --manifest src/main/AndroidManifest.xml \
  "${overlays[@]}" -R "$target/flat/app.zip" -A src/main/assets -I "$framework" \
  --java "$target/generated-sources/r" -o "$target/resources.ap_" --extra-packages "$packages"
# The committed R.java is the app's own R.
rm -f "$target/generated-sources/r/com/tortavio/pdfcreator/R.java"
base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.tortavio.pdfcreator
PROPS
