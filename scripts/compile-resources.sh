#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes, and compiles the app's resources together
# with theirs with Debian's aapt v1 into target/resources.ap_, which Robolectric loads.
# The R classes of the AAR packages go to target/generated-sources/r; the app keeps its own R.java.
# Test-scope AARs (Robolectric brings androidx.test:monitor) land in target/classes too: tests need them.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-unpacked
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes
res=()
packages=()
for aar in target/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows API 29 at most, and not the aapt2 forms below
        rm -rf "$dir"/res/*-v3[0-9]
        find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e '
            s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
            s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
            s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
        ' {} +
        find "$dir/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -F target/resources.ap_
rm "$gen/com/evtara/crazyvocabularies/R.java"
