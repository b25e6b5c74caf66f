#!/usr/bin/env bash
# Android resource step for a plain-Maven build (run by exec-maven-plugin in generate-sources).
# usage: aapt.sh BASEDIR BUILD_DIR
# Input : target/aar/*.aar       (copied by maven-dependency-plugin: compile+runtime AARs)
#         target/aar-test/*.aar  (test-only AARs, e.g. androidx.test:monitor)
# Output: AAR classes in target/classes (test-only ones in target/test-classes),
#         target/aapt/resources.ap_ (linked resources), R.java for the app and every library
#         package in target/generated-sources/aapt, Robolectric's test_config.properties.
set -euo pipefail
B=$(cd "${1:-.}" && pwd); mkdir -p "${2:-$B/target}"; T=$(cd "${2:-$B/target}" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt2 >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
A=$T/aapt; GEN=$T/generated-sources/aapt
mkdir -p "$A/flat" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

unz() {  # unz ZIP DIR : extract a zip/jar/aar into DIR
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
for kind in aar:classes aar-test:test-classes; do
  for f in "$T/${kind%%:*}"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}; sum=$(cksum < "$f")
    [ "$(cat "$d/.cksum" 2>/dev/null)" = "$sum" ] && continue   # unchanged since last build
    rm -rf "$d" "$A/flat/$(basename "$d").zip"; unz "$f" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unz "$j" "$T/${kind#*:}"; fi; done
    echo "$sum" > "$d/.cksum"
  done
done

overlays=(); pkgs=()
for d in "$T"/aar/*/; do
  d=${d%/}; n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$A/flat/$n.zip" ] || aapt2 compile --dir "$d/res" -o "$A/flat/$n.zip"
    overlays+=(-R "$A/flat/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -f "$A/app.zip"; aapt2 compile --dir "$B/src/main/res" -o "$A/app.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$A/resources.ap_" -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" -R "$A/app.zip" \
  --java "$GEN" ${extra:+--extra-packages "$extra"}

pkg=$(grep -o '[[:space:]]package="[^"]*"' "$B/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$pkg
P
