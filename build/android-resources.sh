#!/usr/bin/env bash
# Build step run by maven-antrun-plugin: turns the AARs that Maven copied into target/aar into what
# javac, aapt and Robolectric need. Their classes go on the class path, their resources are compiled
# with the app's by Debian's aapt 1, each library package gets its R class from that one table, and
# Robolectric finds the compiled resources through test_config.properties.
# Usage: android-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1
target=$2
aar=$target/aar
gen=$target/generated-sources/r
rm -rf "$aar/unpacked" "$gen"
mkdir -p "$aar/unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/tmp"

res_args=(-S "$base/src/main/res")
packages=()

# unpack <folder of .aar files> <classes folder> <with resources: yes|no>
unpack() {
    for f in "$1"/*.aar; do
        [ -e "$f" ] || continue
        local d=$aar/unpacked/$(basename "$f" .aar)
        unzip -qqo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$j" ]; then unzip -qqo "$j" -d "$2" -x 'META-INF/*'; fi
        done
        [ "$3" = yes ] || continue
        if [ -d "$d/res" ]; then
            # AAR resources are written for aapt2; these rewrites make them acceptable to aapt 1.
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
            find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
            res_args+=(-S "$d/res")
        fi
        if [ -s "$d/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack "$aar/app" "$target/classes" yes
unpack "$aar/test" "$target/test-classes" no

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"

# The app's own R.java is hand-written: its numbers are pinned in res/values/public.xml.
rm -f "$gen/com/nexus/hd/R.java"
# Robolectric takes the compiled resources from the apk, and the manifest (targetSdk among it) from
# the source.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" \
    "$base/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
