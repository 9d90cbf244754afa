#!/usr/bin/env bash
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
r=$t/generated-sources/r
work=$t/aar-unpacked
rm -rf "$work" "$r"
mkdir -p "$work" "$r" "$t/classes" "$t/test-classes/com/android/tools"

# An app folder given as the first argument (manifest, res, assets) is built over the library, as an
# app that uses it; without one, the tests' resources and assets are.
app=${1:-}
manifest=src/main/AndroidManifest.xml assets=src/test/assets overrides=src/test/res
[ -n "$app" ] && manifest=$app/AndroidManifest.xml assets=$app/assets overrides=$app/res
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
res=()
pkgs=(io.adrop.ads)
[ -d "$overrides" ] && res+=(-S "$overrides")
[ -d src/main/res ] && res+=(-S src/main/res)

for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  out=$t/classes
  if [ "$(dirname "$aar")" = "$t/aar/test" ]; then
    [ -e "$t/aar/main/$name.aar" ] && continue
    out=$t/test-classes
  fi
  d=$work/$name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res[@]}" \
  -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$r" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | grep -vx "$package" | sort -u | paste -sd:)" \
  -F "$t/resources.apk"

grep -rl 'ColorStateListItem_lStar = ' "$r" | xargs -r sed -i -E \
  's/^(.*)ColorStateListItem_lStar = ([0-9]+);/&\n\1ColorStateListItem_android_lStar = \2;/'

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/$manifest
android_merged_assets=$PWD/$assets
android_custom_package=$package
PROPS
