#!/usr/bin/env bash
# Compiles src/main/res with the unpacked AARs' res/ through Debian's aapt: the resource APK that
# Robolectric reads, and R for the app, for the packages the code imports R from and for each AAR.
# Also puts each AAR's classes.jar on the class path (unpacked into target/classes).
set -euo pipefail
target=$1
port=${2:-8089}
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
# the settings that point the app at the stub server
mkdir -p "$target/settings-res/values"
cat > "$target/settings-res/values/settings.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="base_url" translatable="false">http://localhost:$port/</string>
    <string name="home_url" translatable="false">http://localhost:$port/index.html</string>
</resources>
XML
res=(-S "$root/src/main/res" -S "$target/settings-res")
packages=com.raltalor.purple.android.core:com.raltalor.purple.android.resources:com.raltalor.purple.android.app.tracking.airship
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  if [ "$file" -nt "$aar" ]; then
    rm -rf "$aar"; unzip -qo "$file" -d "$aar"
    # this aapt reads ids only in their long form
    [ -d "$aar/res" ] && { grep -rl "<id " "$aar/res" || true; } | { xargs -r sed -i 's/<id name=/<item type="id" name=/' || true; }
  fi
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=":$pkg"
  if [ -f "$aar/classes.jar" ] && [ "$aar/classes.jar" -nt "$target/classes/.aar-$(basename "$aar")" ]; then
    unzip -qo "$aar/classes.jar" -d "$target/classes"
    touch "$target/classes/.aar-$(basename "$aar")"
  fi
done
mkdir -p "$target/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$target/assets" \
  -I "$framework" -J "$gen" --extra-packages "$packages" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.raltalor.purple.android
PROPS
