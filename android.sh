#!/usr/bin/env bash
# Run by pom.xml in the initialize phase. Maven puts no AAR on a class path, so this fetches the
# androidx AARs, unpacks their classes into target/classes (tests: target/test-classes), and has
# Debian's aapt make R for the app and each library, and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=$PWD/target
[ -f "$T/aar/done" ] && exit 0
AARS="androidx.activity:activity,activity-compose,activity-ktx:1.9.3
androidx.annotation:annotation-experimental:1.4.1
androidx.arch.core:core-runtime:2.2.0
androidx.autofill:autofill:1.0.0
androidx.compose.animation:animation-android,animation-core-android:1.7.6
androidx.compose.foundation:foundation-android,foundation-layout-android:1.7.6
androidx.compose.material:material-icons-core-android,material-ripple-android:1.7.6
androidx.compose.material3:material3-android:1.3.1
androidx.compose.runtime:runtime-android,runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android,ui-test-android,ui-test-junit4-android:1.7.6
androidx.core:core,core-ktx:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0
androidx.graphics:graphics-path:1.0.1
androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-livedata-core,lifecycle-process,lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-runtime-ktx-android,lifecycle-viewmodel-android,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate:2.8.7
androidx.profileinstaller:profileinstaller:1.3.1
androidx.savedstate:savedstate,savedstate-ktx:1.2.1
androidx.startup:startup-runtime:1.1.1
androidx.tracing:tracing:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.test:annotation:1.0.1
androidx.test:core:1.5.0
androidx.test:monitor:1.8.0
androidx.test:runner:1.5.0
androidx.test.espresso:espresso-core:3.5.0
androidx.test.espresso:espresso-idling-resource:3.7.0
androidx.test.ext:junit:1.1.5
androidx.test.services:storage:1.4.2"
mkdir -p "$T/aar" && cd "$T/aar"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  for line in $AARS; do
    IFS=: read -r g as v <<< "$line"
    for a in ${as//,/ }; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
  done
  echo '</dependencies></project>'
} > pom.xml
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory=files
S= P=
for f in files/*.aar; do
  n=$(basename "$f" .aar); d=x/$n
  case $n in androidx.test*|*ui-test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  mkdir -p "$d"; unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    S="$S -S $d/res"
  fi
  P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
P=$(tr ':' '\n' <<< "$P" | sort -u | grep . | paste -sd:)
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $S --extra-packages "$P" -J r -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find r -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=br.com.draberen.comanda\n' \
  "${T%/target}/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
touch done
