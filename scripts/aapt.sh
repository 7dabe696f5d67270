#!/bin/bash
# Puts the support library AARs on the class path and makes R with Debian's aapt.
# Main AARs go into target/classes, test-only ones (androidx.test) into target/test-classes;
# Robolectric finds the resources through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/x/$name out=$T/test-classes
  [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir" >/dev/null
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x "META-INF/*" >/dev/null 2>&1 || [ $? = 11 ]; }
  done
  if [ "$out" = $T/classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -0 mp3 -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/app.ap_
B=$(pwd)/$T
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_resources=$(pwd)/src/main/res
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$B/app.ap_
android_custom_package=com.aldatia.nigeriansong
PROPS
