#!/usr/bin/env bash
# Build step run by Maven in generate-sources (exec-maven-plugin). Maven cannot put AARs on a class
# path, so this unpacks the AARs that maven-dependency-plugin copied into target/aar/{main,test},
# copies their classes into target/classes (test AARs into target/test-classes), links the app's and
# the AARs' resources with Debian's aapt into R.java and resources.ap_, and writes the test config
# through which Robolectric finds the manifest and the linked resources.
# Usage: android.sh <project dir> <framework-res.apk>
set -euo pipefail

base=$1
framework=$2
target=$base/target
unpacked=$target/aar-unpacked
manifest=$base/src/main/AndroidManifest.xml
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_dirs=()
packages=()

# Unpacks each AAR of $1 and copies its classes into $2.
unpack() {
    local kind=$1 classes=$2 aar name dir jar
    for aar in "$target/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        # Test AARs that the app already has are taken once, from main.
        [ "$kind" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
        dir=$unpacked/$name
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$classes" && jar xf "$jar")
        done
        rm -rf "$classes/META-INF/MANIFEST.MF"
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/> and a format on an android: attr reference.
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
                -e '/<attr[^>]*name="android:/ s| format="[^"]*"||' {} +
            res_dirs+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack main "$target/classes"
unpack test "$target/test-classes"

extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi

aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" \
    -S "$base/src/main/res" "${res_dirs[@]}" "${extra[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
EOF
