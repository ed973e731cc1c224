#!/usr/bin/env bash
# Does the Android part of the build that Maven can't: unpacks each AAR, puts its classes beside
# ours, has Debian's aapt make R (for the app and each AAR package) and the resource apk, and writes
# the test_config.properties through which Robolectric finds them.
# Usage: android-build.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=()
packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}/
  mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar" && rm -rf META-INF)
  done
  if [ -d "$aar/res" ]; then
    # Debian's aapt reads <id name="x"/> only in its other form, <item type="id" name="x"/>.
    { grep -rl '<id ' "$aar/res" || true; } | xargs -r sed -i 's/<id /<item type="id" /g; s#</id>#</item>#g'
    res+=(-S "$aar/res")
  fi
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.velvivo.booming
PROPS
