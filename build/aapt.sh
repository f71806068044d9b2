#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes,
# compiles the app's and every AAR's resources into one resource APK with Debian's aapt,
# writes the R classes (the app's package and each AAR's) and Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
manifest="$base/src/main/AndroidManifest.xml"
args=() pkgs=()
# the packages that the project's own code imports R from, beside the manifest's
own=com.meltarix.portal.mobilemessenger.library:com.meltarix.portal.android.optin:com.meltarix.portal.androidmediakeyboard:com.meltarix.forceupdate.lib
for f in "$target"/aar/*.aar; do
  d="$target/aar/$(basename "$f" .aar)"
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes"
  # AAR assets (libphonenumber's metadata) go into the resource APK with the app's
  [ -d "$d/assets" ] && mkdir -p "$target/assets" && cp -r "$d/assets/." "$target/assets/"
  [ -d "$d/res" ] || continue
  # aapt reads <item type="id" name=".."/> where AARs write the short <id name=".."/> form
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' {} +
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# the app's own assets (the font its registration screens name)
[ -d "$base/src/main/assets" ] && mkdir -p "$target/assets" && cp -r "$base/src/main/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -S "$base/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}"):$own" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  $([ -d "$target/assets" ] && echo -A "$target/assets")
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
P
