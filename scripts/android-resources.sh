#!/bin/bash
# Unpacks the AAR dependencies onto the class paths and runs Debian's aapt to make R
# (app and library packages) and the resources apk that Robolectric reads.
set -e
base=$1
out=$2
x=$out/aar-x
mkdir -p "$x" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=()
pkgs=com.zenvetia.tipsmanager
for scope in compile test; do
    dest=$out/classes
    [ "$scope" = test ] && dest=$out/test-classes
    for aar in "$out/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        d=$x/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            unzip -qo "$aar" -d "$d"
            for jar in "$d/classes.jar" "$d"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
            done
        fi
        [ "$scope" = compile ] || continue
        [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
        if [ -s "$d/R.txt" ]; then
            pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        fi
    done
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
    --extra-packages "$pkgs" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
