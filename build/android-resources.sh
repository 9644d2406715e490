#!/usr/bin/env bash
# Android's build steps that Maven lacks: unpacks the AARs, puts their classes on the class path
# (target/classes), makes R for the app and every library package with Debian's aapt, writes
# the resource APK, and tells Robolectric where the manifest and that APK are.
# Arguments: the folder of copied AARs, the build folder, framework-res.apk.
set -euo pipefail
aars=$1 target=$2 framework=$3
main=$(cd "$(dirname "$0")/../src/main" && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=() packages=()
for aar in $(find "$aars" -name '*.aar' | sort); do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    manifest=$dir/AndroidManifest.xml
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # exit code 11: nothing left to extract (support-v4's jar holds only META-INF)
        [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]; }
    done
    case "$dir" in */androidx/*) continue ;; esac   # their attributes clash with the support library's
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" -A "$main/assets" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixtabex.main
PROPS
