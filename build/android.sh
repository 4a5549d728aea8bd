#!/usr/bin/env bash
# Maven runs this in generate-sources (pom.xml). It does what the Android Gradle plugin would:
# installs the Capacitor npm packages when node_modules is missing, puts the classes of every AAR
# that target/aars.txt lists on the class path, links the resources with Debian's aapt, writes the R
# classes of the library packages and hands the manifest, resources and merged assets to Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules ] || npm ci --no-audit --no-fund
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/assets $T/fw $T/generated-sources/r
mkdir -p $T/aar $T/assets $T/fw $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $(tr ':' ' ' < $T/aars.txt); do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  # Robolectric's own AARs (androidx.test) belong on the test class path only.
  case "$aar" in */androidx/test/*) classes=$T/test-classes ;; *) classes=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/assets/
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 reads <id name="x"/> in values files as an error.
    sed -i -E 's#<id name="([^"]+)"[^/>]*/>#<item name="\1" type="id"/>#g' "$dir"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/

# Debian's aapt cannot read android-all 15's resources, and Debian's framework-res lacks
# android:lStar: android-all 14's framework resources serve as the platform to link against.
unzip -q -o $T/android-all-14.jar AndroidManifest.xml resources.arsc -d $T/fw
(cd $T/fw && rm -f ../framework.zip && zip -q -0 ../framework.zip AndroidManifest.xml resources.arsc)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $T/framework.zip \
  -A $T/assets -F $T/resources.apk -J $T/generated-sources/r --extra-packages "$packages"
# The app's own R.java (src/main/java) stays the main R class; public.xml pins its ids.
rm -f $T/generated-sources/r/com/galtarix/app/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.galtarix.app
PROPERTIES
