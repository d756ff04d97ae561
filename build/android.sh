#!/bin/bash
# Android build step for Maven (run by maven-antrun-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar-files onto the class
# path (target/classes; test-only ones to target/test-classes), rewrites the few aapt2-only
# forms in their res/ for Debian's aapt, then runs aapt to make the R classes and the
# resources apk, and points Robolectric at them (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android"

unpack() { # $1 = aar, $2 = class output folder, $3 = "test" for test-only ones
  local d=$T/aars/$(basename "$1" .aar)
  [ -f "$d/.done" ] && return 0
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$1" -d "$d" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*.jar' || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' || true
  done
  # aapt2-only syntax that Debian's aapt (v1) doesn't read
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    # android:lStar (API 31) is not in framework-res 29: dropped here, given its index in R below
    find "$d/res" -name '*.xml' -exec sed -i -E -e '/<attr name="android:lStar"\/>/d' -e 's# android:lStar="[^"]*"##g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    # resources for API 30+ name framework resources that Debian's framework-res (API 29) lacks
    find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
    # <macro> (material): put each macro's value where it is used
    grep -rho '<macro name="[^"]*">[^<]*</macro>' "$d/res" | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$d/macros.sed" || true
    if [ -s "$d/macros.sed" ]; then
      find "$d/res" -name '*.xml' -exec sed -i -E -f "$d/macros.sed" -e '/<macro name=/d' {} +
    fi
  fi
  [ "${3:-}" = test ] && touch "$d/.test"
  touch "$d/.done"
}
for f in "$T"/aar-files/*.aar; do unpack "$f" "$T/classes"; done
unpack "$T/aar-files-test/monitor.aar" "$T/test-classes" test

RES=(-S src/main/res)
[ -d stubs/res ] && RES+=(-S stubs/res)
PKGS=com.att.widgets.lib
for d in "$T"/aars/*/; do
  [ -f "$d/.test" ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case "$p" in androidx.cardview|androidx.recyclerview|com.fenrolio.android|"") ;; *) PKGS="$PKGS:$p";; esac
  fi
done
echo "${RES[*]} --extra-packages $PKGS" > "$T/android/aapt-args.txt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml "${RES[@]}" \
  --extra-packages "$PKGS" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/android/resources.ap_"

find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's#^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=com.fenrolio.android
PROPS
