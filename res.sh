#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that copy-dependencies put in target/aar (the
# classes of main ones into target/classes, of test-only ones into target/test-classes) and compiles
# src/main/res with theirs, using Debian's aapt, into target/res.ap_ and the R classes in target/r.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf x r lstar res.ap_ && mkdir -p x r classes test-classes lstar/res/values
res=(-S ../src/main/res) pkgs=()
for a in aar/all/*.aar; do
    n=$(basename "$a" .aar)
    d=x/$n
    unzip -qo "$a" -d "$d"
    out=test-classes; [ -f "aar/main/$n.aar" ] && out=classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ "$out" = classes ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # aapt v1 reads <item type="id" name="…"/>, not the bare <id name="…"/>.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
        res+=(-S "$d/res")
    fi
done
# core >= 1.7 uses android:lStar (API 31), which Debian's framework-res (API 29) lacks: a tiny
# extra framework package declares it at its real id.
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/v.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -I lstar.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F res.ap_ 2>&1 | { grep -v 'beyond type entryCount' || true; }
# These two R classes are committed in src/main/java.
rm r/com/ixnero/app/R.java r/androidx/recyclerview/R.java
