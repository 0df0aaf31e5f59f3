#!/bin/sh
# Build step (generate-sources): unpacks the AAR dependencies onto the class path, makes R (and
# ButterKnife's R2) with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -e
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
printf 'rule android.support.v4.view.ViewPager* androidx.viewpager.widget.ViewPager@1\nrule android.support.v4.view.PagerAdapter androidx.viewpager.widget.PagerAdapter\nrule android.support.v4.view.*Compat androidx.core.view.@1Compat\n' > $T/aar/jarjar.rules
RES=""
PKGS="com.mellator.sytalin.pinkerton:com.sytalin.sdk"
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case "$f" in *viewpagerindicator*)
    java -jar $T/tools/jarjar.jar process $T/aar/jarjar.rules "$d/classes.jar" "$d/classes-x.jar"
    mv "$d/classes-x.jar" "$d/classes.jar";;
  esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$PKGS" -F $T/resources.ap_
R=$T/generated-sources/r/com/mellator/sytalin/common
sed 's/public final class R {/public final class R2 {/' $R/R.java > $R/R2.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
