#!/bin/sh
# Unpacks the androidx aars that Maven copied to <build dir>/aar (javac can't read an .aar),
# then makes R with Debian's aapt from the app's and the libraries' resources, and tells
# Robolectric where the resources and the manifest are.
set -e
out=${1:-target}
top=$(pwd)
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=""
pkgs=""
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        pkgs="${pkgs:+$pkgs:}$pkg"
    fi
done
rm -rf "$out/classes/META-INF"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --custom-package com.rennebex.v_connect \
    --extra-packages "$pkgs" -F "$out/resources.ap_"
abs=$(cd "$out" && pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$abs/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.rennebex.v_connect
PROPS
