#!/bin/bash
# Unpacks the AARs into target/classes; aapt makes R and res.apk.
set -e
T=$PWD/target; rm -rf "$T/aarx" "$T/gen"; mkdir -p "$T/aarx" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
RES=(); PKGS=()
for a in "$T"/dependency/*.aar; do
  d=$T/aarx/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name=("[^"]*")[^>]*/>#<item type="id" name=\1/>#g' {} +
    RES+=(-S "$d/res")
  fi
  PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
aapt p -f -m --auto-add-overlay -J "$T/gen" -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/res.apk" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=cz.dorvezo.gui.softphone\n' "$T/res.apk" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
