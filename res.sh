#!/bin/sh
# Does the Android build's resource part for Maven (pom.xml runs it): unpacks the AARs that
# Maven copied to target/aar, compiles src/main/res with theirs into R and a resource apk with
# Debian's aapt, and writes the config by which Robolectric finds the apk and the manifest.
set -e
t=$(pwd)/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res="" pkgs=""
for a in "$t"/aar/test/*.aar; do
    n=$(basename "$a" .aar) d="$t/aar/x/$n"
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    # Test-only AARs go on the test class path alone.
    out="$t/test-classes"
    [ -f "$t/aar/main/$n.aar" ] && out="$t/classes"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    if [ "$out" = "$t/classes" ] && [ -d "$d/res" ]; then
        # aapt 1 reads neither <id name="x"/> nor a format on an android: attribute.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zalnevio.qwixxscore
END
