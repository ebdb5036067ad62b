#!/bin/bash
# Called by Maven (generate-sources): unpacks the AARs, puts their classes on the class path, links the app's
# resources with theirs (Debian's aapt), compiles their R classes and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/gen $t/test-classes/com/android/tools
res=() pkgs=()
for f in $t/aar/*.aar; do
  a=${f%.aar}; rm -rf "$a"; unzip -qo "$f" -d "$a"
  [ -f "$a/classes.jar" ] && unzip -qo "$a/classes.jar" -d $t/classes
  if [ -d "$a/res" ]; then
    # aapt knows <item type="id"> only
    find "$a/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$a/res")
  fi
  [ -s "$a/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/app.ap_
# Each library's R holds the linked ids; the app's own R.java is committed (src/main/java), aapt's stays out.
for p in "${pkgs[@]}"; do
  mkdir -p $t/gen/${p//.//}; sed "s/^package .*;/package $p;/" $t/gen/R.java > $t/gen/${p//.//}/R.java
done
rm $t/gen/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/app.ap_
P
