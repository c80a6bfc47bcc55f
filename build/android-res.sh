#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes on the class path (target/classes), mends
# the AARs' res/ for Debian's aapt 1, and makes the R classes and target/resources.ap_ that
# Robolectric loads. See ../shared/BUILD-NOTES.md.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r"
pkgs=()
res_args=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    x="$T/aar-x/$name"
    if [ ! -f "$x/.done" ]; then
        rm -rf "$x"; mkdir -p "$x"
        unzip -q -o "$aar" -d "$x"
        for jar in "$x/classes.jar" "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
        done
        if [ -d "$x/res" ]; then
            find "$x/res" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
        fi
        touch "$x/.done"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        res_args+=(-S "$x/res")
    fi
    if [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# aapt 1 knows API 29's foreground service types only: the "microphone" type (API 30) is left out of
# the copy that aapt and Robolectric read; the source manifest keeps the full declaration.
sed -e 's/foregroundServiceType="mediaProjection|microphone"/foregroundServiceType="mediaProjection"/' \
    -e 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" -I "$FW" \
    -S src/main/res "${res_args[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"
# The app's own R.java is given in src/main/java; its ids are pinned by res/values/public.xml.
rm -f "$T/generated-sources/r/vip/yandao/shuziguajia/R.java"
