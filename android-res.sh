#!/usr/bin/env bash
# Android build step for Maven (runs in generate-sources): needs target/aars.txt from dependency:build-classpath.
#  - unpacks every AAR; its classes.jar (+ libs/*.jar) go into target/classes
#  - compiles AAR + app resources with Debian's aapt2 and links them against framework-res.apk (API 29)
#    with the ids of the hand-written R.java (--stable-ids); writes library R.java files only
#  - writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk APP=kr.ac.velverio.mms
if ! command -v aapt2 >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
rm -rf $T/aar $T/flat $T/generated-sources/aapt
mkdir -p $T/aar $T/flat $T/generated-sources/aapt $T/classes $T/assets $T/test-classes/com/android/tools
overlays=() pkgs=()
# reversed class-path order: dependencies before dependents, so later overlays (dependents, then the app) win
for aar in $( (tr : "\n" < $T/aars.txt; echo) | tac); do
  n=$(basename "$aar" .aar) d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  unzip -q -o "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o $T/flat/$n.zip
    overlays+=(-R $T/flat/$n.zip)
  fi
  # a library whose R.txt is not empty has an R class that its classes may use
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
# stable ids: every "public static int NAME = NUMBER;" of R.java (not styleable) -> "pkg:type/name = 0x7fXXXXXX"
# (style names: R uses '_' where the resource name has '.', so take the real name from res/values*/)
styles=$(grep -rhoE '<style name="[^"]+"' src/main/res/values*/ 2>/dev/null | cut -d'"' -f2 | sort -u | tr '\n' ' ')
awk -v P=$APP -v S="$styles" 'BEGIN{n=split(S,a," ");for(i=1;i<=n;i++){k=a[i];gsub(/[.:-]/,"_",k);st[k]=a[i]}}
  /static final class /{t=$5}
  t!="styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/{v=$6;sub(";","",v);nm=$4;if(t=="style"&&(nm in st))nm=st[nm];printf "%s:%s/%s = 0x%08x\n",P,t,nm,v}' \
  src/main/java/kr/ac/velverio/mms/R.java > $T/stable-ids.txt
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml -o $T/resources.ap_ --auto-add-overlay \
  "${overlays[@]}" -R $T/flat/app.zip --stable-ids $T/stable-ids.txt \
  --java $T/generated-sources/aapt --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx $APP | paste -sd:)"
rm -f $T/generated-sources/aapt/${APP//.//}/R.java   # the hand-written R.java is the app's R
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=$APP
PROPS
