#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths and
# links the app's and the libraries' resources with Debian's aapt into R classes and a resources apk.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/aar/x
gen=$target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/assets"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  unzip -qo "$aar" -d "$dir"
  classes=$target/test-classes
  [ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
  [ -f "$target/aar/main/$name.aar" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt 1 reads none of these aapt2-era forms
    find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#"@id/#"@+id/#g'
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
EOF
