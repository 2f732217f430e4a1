#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, links the
# app's res with theirs through Debian's aapt (R.java for each package, and the .ap_ that
# Robolectric reads), and builds the engine's native stand-in.
set -euo pipefail
target=$1 java_home=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar/test-classes" "$target/generated-sources/r" "$target/native" "$target/assets" \
  "$target/test-classes/com/android/tools"
for aar in "$target"/aar/*/*.aar; do
  rm -rf "${aar%.aar}"
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "${aar%.aar}" || [ $? = 11 ]
done
for jar in "$target"/aar/main/*/classes.jar; do unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'; done
for jar in "$target"/aar/test/*/classes.jar; do unzip -qo "$jar" -d "$target/aar/test-classes" -x 'META-INF/*'; done
args=() packages=()
for dir in "$target"/aar/main/*/; do
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages+=("$package")
  if [ -d "$dir/res" ]; then
    # This aapt knows no <id> tag.
    find "$dir/res" -name 'values*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    args+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" \
  -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.quatafen.google.kiddopia
PROPS
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" "$root/stubs/native/game.c" \
  -o "$target/native/libgame.so"
