#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources) with the build directory.
# Unpacks the AARs that Maven copied to BUILD/aars: their classes go onto the class path
# (BUILD/aar-classes, copied to BUILD/classes); their resources join the app's in one aapt run, which writes the R classes
# (BUILD/generated-sources/r) and the resource apk that Robolectric loads, named in
# com/android/tools/test_config.properties as Gradle's includeAndroidResources does.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen="$out/generated-sources/r"
rm -rf "$out/aar" "$out/aar-classes" "$gen"
mkdir -p "$out/aar" "$out/aar-classes" "$out/classes" "$gen" "$out/test-classes/com/android/tools"

res=()
packages=(com.elvavia.hybridwebapp com.elvavia.bonuskit com.elvavia.pdfreader)
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/aar-classes"
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt knows ids only in their long form.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# javac and the tests find them in the output folder.
cp -r "$out/aar-classes/." "$out/classes/"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$gen" -F "$out/resources.apk"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_merged_assets=$root/src/main/assets
android_custom_package=com.melrerix.app
PROPS
