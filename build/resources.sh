#!/usr/bin/env bash
# Builds the Android resource table with Debian's aapt (Maven has no Android packaging):
# unpacks the AARs (classes into target/classes, res into a cleaned copy), pins the ids of
# the first commit's R.java files, runs aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/aar-res $T/pin-res $T/generated-sources/r $T/test-config
mkdir -p $T/aar-x $T/aar-res $T/pin-res/values $T/generated-sources/r $T/classes $T/test-config/com/android/tools
res_args=() pkgs=()
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" $T/aar-res/$n
    res_args+=(-S $T/aar-res/$n)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# This aapt rejects <id name=".."/> in values and knows no android:lStar (Android 10 framework).
find $T/aar-res -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>##g' -e 's#android:lStar="[^"]*"##g' {} +
extra=$(IFS=:; echo "${pkgs[*]}")
common=(-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --auto-add-overlay
        --extra-packages "$extra" -I $FRAMEWORK)
# First pass lists what the resources define; then pin those that R.java names.
aapt package -f -m "${common[@]}" -J $T/aar-x --output-text-symbols $T/aar-x
python3 build/pin_ids.py $T/aar-x/R.txt src/main/java/com/syvaro/app/R.java src/main/java/androidx/recyclerview/R.java \
  > $T/pin-res/values/public.xml
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S $T/pin-res "${common[@]:4}" \
  -J $T/generated-sources/r -F $T/resources.ap_
# The first commit's own R classes stay the compiled ones.
rm -f $T/generated-sources/r/com/syvaro/app/R.java $T/generated-sources/r/androidx/recyclerview/R.java
mkdir -p src/main/assets
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.syvaro.app
PROPS
