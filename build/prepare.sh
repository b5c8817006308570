#!/usr/bin/env bash
# Fetches the Android libraries (build/android-deps.xml), unpacks each AAR's classes.jar and
# resources, and runs Debian's aapt once over the app's res/ and theirs: it writes every R class
# (target/android/gen) and the resource APK that Robolectric reads (target/android/resources.ap_).
# Maven cannot read AARs itself, so this runs before the Maven build that compiles the app.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=target/android
rm -rf "$out"
mkdir -p "$out/aars" "$out/jars" "$out/gen" "$out/test-config/com/android/tools"
mvn -q -f build/android-deps.xml dependency:copy-dependencies -DoutputDirectory="$top/$out/aar-files"
res_args=()
pkgs=()
for aar in "$out"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aars/$name"
  unzip -q "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$out/jars/$name.jar"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 rejects the <id name="…"/> tag; the <item type="id"/> form means the same.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# observablescrollview 1.6.0 still names the old support library's classes: point them at androidx.
mvn -q -f build/jetify-deps.xml dependency:copy-dependencies -DoutputDirectory="$top/$out/jetify"
printf '%s\n' 'rule android.support.v7.widget.** androidx.recyclerview.widget.@1' \
  'rule android.support.v4.app.** androidx.fragment.app.@1' > "$out/jetify/rules.txt"
for jar in "$out"/jars/android-observablescrollview-*.jar; do
  java -cp "$out/jetify/*" org.pantsbuild.jarjar.Main process "$out/jetify/rules.txt" "$jar" "$jar.jetified"
  mv "$jar.jetified" "$jar"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/resources.ap_"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$top/$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.lanretro.joulebug
PROPS
