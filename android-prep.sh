#!/bin/sh
# Puts the support library AARs on the class path and makes R and the resource APK with aapt.
# Run by the build (maven-antrun-plugin) from the project root after copy-dependencies.
set -e
T=target
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
RES=""
PKGS=""
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    case $name in
        androidx.test*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $out
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES="$RES -S $dir/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}" \
    -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
