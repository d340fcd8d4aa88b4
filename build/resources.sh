#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes, resources for aapt), then links all resources with aapt.
set -e
cd "$(dirname "$0")/.."
rm -rf target/aar-x && mkdir -p target/aar-x target/classes target/generated-sources/r target/test-classes/com/android/tools
res=(-S src/main/res) pkgs=()
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=target/aar-x/$name
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*' || [ $? = 11 ]
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# R packages the code imports besides the app's own
pkgs+=(de.telderio.app.resources core.app.sdk.common.main app.common.android.lib.core)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.quadeza.telderio\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
