#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars: their classes go into
# target/classes (androidx.test's into target/test-classes), their resources go with ours through
# aapt, which writes R for the app and the libraries and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
for aar in $(find "$t/aars" -name '*.aar' | sort); do
    d="$t/aar/$(echo "${aar#$t/aars/}" | tr / _)"
    unzip -qo "$aar" -d "$d"
    out="$t/classes"
    case "$aar" in */androidx/test/*) out="$t/test-classes" ;; esac
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:android.support.design:com.github.angads25.filepicker:com.liulishuo.filedownloader
echo "android_resource_apk=$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
