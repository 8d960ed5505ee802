#!/usr/bin/env bash
# Maven cannot unpack an AAR, so this step does it: each AAR's classes go onto the class path, its
# res/ is linked by Debian's aapt together with src/main/res, and Robolectric is told where the
# manifest and the linked resources are. The app keeps its own hand-written R.java.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
target=$base/target
rm -rf "$target/aar-unpacked" "$target/generated-sources/aapt" "$target/android"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/aapt" "$target/android" \
    "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-unpacked/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Two aapt2-only forms that aapt v1 rejects (framework-res is API 29, without lStar).
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
# framework-res is API 29 and has no android:dataExtractionRules (API 31): aapt links a copy of the
# manifest without it, while Robolectric reads the real one.
sed '/android:dataExtractionRules=/d' "$base/src/main/AndroidManifest.xml" > "$target/android/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/android/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -J "$target/generated-sources/aapt" \
    --extra-packages "$extra" \
    -F "$target/android/resources.ap_"
rm -f "$target/generated-sources/aapt/com/example/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.example
PROPS
