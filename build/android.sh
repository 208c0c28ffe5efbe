#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml): unpacks the AARs that maven-dependency-plugin copied
# into target/aar, puts their classes on the class path, makes R and target/resources.ap_ with
# Debian's aapt, writes Robolectric's test_config.properties and builds the host stand-in of the
# NativeImageProcessor library from stubs/.
set -euo pipefail
top=$(pwd)
t=$top/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native" "$t/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"

res=(-S src/main/res)
packages=()
for aar in "$t"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # androidx.test's AARs serve the tests only
    case $(basename "$aar") in
        monitor-*|espresso-*) classes=$t/test-classes ;;
        *) classes=$t/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        # aapt rejects <id name=".."/> in values
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=dk.telvivo.pipcollagemaker
PROPS

gcc -shared -fPIC -o "$t/native/libNativeImageProcessor.so" stubs/NativeImageProcessor.c
