# Runs in generate-sources: unpacks the support library's AARs, has aapt write R (for the app and
# each library package) and the resource package Robolectric loads, and writes BuildConfig with the
# store this build is for ($1, the Maven property "store").
set -e
[ -f /usr/share/android-framework-res/framework-res.apk ] && command -v aapt >/dev/null ||
  { apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null; }
T=$PWD/target
G=$T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $G/com/midalia/siska/ragekentrung
S=; P=
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  case ${d##*/} in androidx.test.*) unzip -qo $d/classes.jar -d $T/test-classes; continue;; esac
  unzip -qo $d/classes.jar -d $T/classes
  [ ! -d $d/res ] || S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${P#:}" \
  -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $G -F $T/resources.ap_
cat > $G/com/midalia/siska/ragekentrung/BuildConfig.java <<EOJ
package com.midalia.siska.ragekentrung;

public final class BuildConfig {
    public static final String STORE = "${1:-google}";
}
EOJ
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.midalia.siska.ragekentrung
EOP
