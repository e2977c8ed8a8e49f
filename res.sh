#!/usr/bin/env bash
# Unpacks the AARs into the class folders; makes R.java and Robolectric's resource apk with Debian's aapt
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/r" && mkdir -p "$t/aar" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in $(tr : ' ' < "$t/test-aars"); do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/test-classes
  if grep -q "$aar" "$t/aars"; then
    out=$t/classes
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e '/<attr[^>]*name="android:/s/ format="[^"]*"//' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
      res+=(-S "$d/res")
    fi
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/r" -F "$t/res.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.drasarel.dxs\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/res.apk" > "$t/test-classes/com/android/tools/test_config.properties"
