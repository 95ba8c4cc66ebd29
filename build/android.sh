#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (compile scope into target/classes, the rest into
# target/test-classes), then runs Debian's aapt once: R.java for the app and every library package,
# and the resources apk that Robolectric reads (through test_config.properties).
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
pkgs="" ; res=""
for scope in compile test; do
    dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
    [ -d "$T/aars/$scope" ] || continue
    for aar in $(find "$T/aars/$scope" -name '*.aar' | sort); do
        [ "$scope" = test ] && [ -f "$T/aars/compile/${aar#$T/aars/test/}" ] && continue
        dir="$T/aar/${aar#$T/aars/}"; dir="${dir%.aar}"
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
        done
        rm -f "$dest/META-INF/MANIFEST.MF"
        if [ "$scope" = compile ]; then
            pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
            [ -d "$dir/res" ] && res="$res -S $dir/res"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" -A src/main/assets --extra-packages "${pkgs#:}" \
    -S src/main/res $res
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=net.misaren.Dev.mhdjazmatiATgmail
PROPS
