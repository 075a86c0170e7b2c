#!/bin/bash
# Run by Maven after dependency:copy has put the AARs in target/aar: unpacks their classes into
# target/aar-classes, makes R from src/main/res and their resources with Debian's aapt, and writes
# the config by which Robolectric finds the manifest and the resources.
set -e
top=$PWD
cd target
rm -rf aar-classes gen && mkdir -p aar-classes/com/android/tools gen
res=() pkgs=()
# Material first: on a duplicate, the first resources given to aapt win
for aar in aar/material-*.aar $(ls aar/*.aar | grep -v /material-); do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d aar-classes
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
# aapt v1 cannot read some newer syntax of the AARs' resources
find aar -path '*/res/values*' -name '*.xml' | xargs sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
find aar -path '*/res/*' -not -path '*/res/values*' -name '*.xml' | xargs sed -i 's/"@id\//"@+id\//g'
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F resources.ap_
javac --release 11 -nowarn -d aar-classes $(find gen -name R.java)
cat > aar-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=cn.jallavio.lib
PROPS
