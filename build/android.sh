#!/bin/bash
# Unpacks the support library AARs copied by maven-dependency-plugin (classes into the class
# folders, res for aapt), makes R and the resource apk with Debian's aapt, and points Robolectric
# at them. Run by Maven from the project root in generate-sources.
set -e
T=$PWD/target
rm -rf "$T/aar/unpacked"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=() PKGS=()
for scope in main test; do
    [ "$scope" = main ] && dest=$T/classes || dest=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        d=$T/aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$d" && (cd "$d" && jar xf "$aar")
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -e "$j" ] && (cd "$dest" && jar xf "$j")
        done
        if [ "$scope" = main ] && [ -d "$d/res" ]; then
            RES+=(-S "$d/res")
            PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
extra=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=obmevo.kidsstopmotion
PROPS
