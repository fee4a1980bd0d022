#!/bin/bash
# Compiles src/main/res with the support libraries' resources into an apk of resources and R classes,
# and puts the AARs' classes into target/classes (the test AARs' into target/test-classes).
set -e
t=$1
mkdir -p "$t/generated-sources/r" "$t/classes"
res=(-S src/main/res)
# the app's own packages that import an R made from src/main/res
pk=(com.seldavia.sell.aftersalesregister com.seldavia.sell.netequipment com.seldavia.test.commonlibrary com.galdarix.uhome.usdk.api com.seldavia.sell.workorder)
for a in "$t"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && unzip -qqo "$d/classes.jar" -x "META-INF/*" || [ $? = 11 ])
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pk+=("$p")
done
for a in "$t"/aar-test/*.aar; do
  mkdir -p "$t/test-classes" && unzip -qo -p "$a" classes.jar > "$t/aar-test.jar" && (cd "$t/test-classes" && unzip -qqo "$t/aar-test.jar" -x 'META-INF/*')
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
