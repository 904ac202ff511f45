#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (their classes go to target/classes, the
# test-only androidx ones to target/test-classes) and runs Debian's aapt over the app's res/ and
# every AAR's res/, writing one R per package and the resource apk that Robolectric reads.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    case $name in
        androidx.*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
