#!/usr/bin/env bash
# Run by Maven in process-sources: the AARs' classes, stubs/' AIDL, R and the resource apk for Robolectric.
set -e
T=target
rm -rf $T/aarx $T/gen; mkdir -p $T/aarx $T/classes $T/gen $T/test-classes/com/android/tools
res=(); pk=()
for a in $T/aar/*.aar; do
  d=$T/aarx/$(basename $a .aar); unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    find $d/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S $d/res)
  fi
  [ -s $d/R.txt ] && pk+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
aidl --lang=java -Istubs -o$T/gen stubs/com/multisoft/drivers/fiscalcore/*.aidl
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -m -J $T/gen --extra-packages "$(IFS=:; echo "${pk[*]}")" -F $T/res.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/res.apk" "$PWD/src/main/AndroidManifest.xml" \
  > $T/test-classes/com/android/tools/test_config.properties
