#!/bin/bash
# Run by Maven (generate-sources): opens the AARs that Maven copied to target/aars, puts their classes
# in target/classes, and makes R (compiled there too) and target/res.apk, the resources that Robolectric
# loads, with Debian's aapt from src/main/res and the AARs' res.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res=() pkgs=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# Android 10's aapt reads ids only as <item type="id"> and knows no android:lStar (API 31); the field
# that androidx.core reads for it takes the index of its own lStar on every aapt alike.
sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F res.apk
sed -i -E 's/^(.*ColorStateListItem_)(lStar = [0-9]+;)$/&\n\1android_\2/' gen/androidx/core/R.java
javac -nowarn -d classes $(find gen -name R.java)
