#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class path) and, for "main",
# makes R and the resources apk with aapt, and the config file Robolectric reads.
# Usage: android-resources.sh main|test <project dir>
set -euo pipefail
mode=$1; top=$2; t="${3:-$top/target}"
framework=/usr/share/android-framework-res/framework-res.apk
if [ "$mode" = test ]; then aars="$t/test-aars"; classes="$t/test-classes"; else aars="$t/aars"; classes="$t/classes"; fi
mkdir -p "$classes" "$t/aar"
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  dir="$t/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && { unzip -q -o "$jar" -d "$classes" -x "META-INF/*" || [ $? = 11 ]; }
  done
done
[ "$mode" = test ] && exit 0

res=(-S "$top/src/main/res"); pkgs=()
for aar in "$aars"/*.aar; do
  dir="$t/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
mkdir -p "$t/generated-sources/r" "$t/android"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$t/generated-sources/r" -M "$top/src/main/AndroidManifest.xml" -I "$framework" \
  "${assets[@]}" -F "$t/android/resources.ap_" "${res[@]}" ${extra:+--extra-packages "$extra"}
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$top/src/main/AndroidManifest.xml" "$t/android/resources.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"
