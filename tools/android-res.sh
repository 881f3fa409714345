#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied into target/aars (their classes
# into target/classes, their res into target/aar-res), then one aapt run makes the R classes of the
# app and of every library that reads its own R, and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/aapt"
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r" "$T/aapt"
res=(-S src/main/res)
pkgs=(com.lweafi.iagio com.nortanex.androidutils)
for aar in "$T"/aars/*.aar; do
  dir="$T/aar-res/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=...> items, nor format= on android: attributes, nor @id/ to
    # ids that no file declares with @+id/.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/\(<attr[^>]*name="android:[^"]*"\)[^>]*format="[^"]*"/\1/g' \
      -e 's/\(<attr[^>]*\) format="[^"]*"\([^>]*name="android:\)/\1\2/g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/aapt/resources.ap_"
