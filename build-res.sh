#!/bin/bash
# Called from the pom (generate-sources) with the build directory. Debian's aapt, against Debian's
# framework-res.apk, builds R.java and the resource table (.ap_) from the manifest, src/main/res and
# the support AARs' res. Each AAR's classes go where the Android build would put them: the support
# libraries' beside the app's classes, Robolectric's androidx.test ones beside the tests.
set -euo pipefail
cd "$(dirname "$0")"
out=$1
sources=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    case $(basename "$dir") in
        androidx.*) classes=$out/test-classes ;;
        *) classes=$out/classes
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
           if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then sources+=(-S "$dir/res"); fi ;;
    esac
    if [ -f "$dir/classes.jar" ]; then mkdir -p "$classes" && unzip -q -o "$dir/classes.jar" -d "$classes"; fi
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${sources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
# Robolectric finds the app through this file on the test classpath
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=tv.garvavia.daaitvl
EOF
