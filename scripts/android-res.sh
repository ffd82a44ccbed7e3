#!/usr/bin/env bash
# Runs inside the Maven build (antrun, phase generate-sources), after the dependency plugin has
# written the paths of the AAR dependencies (in resolution order) to target/aar-main.txt
# (compile scope) and target/aar-test.txt (test scope).
#  1. unpacks every AAR to target/aar/<group>.<artifact>-<version>/
#  2. unzips classes.jar (+ libs/*.jar) of main AARs into target/aar-classes and of test-only
#     AARs into target/aar-test-classes (the pom puts them on kotlinc's/kapt's class path and
#     copies them into target/classes and target/test-classes for javac and surefire)
#  3. runs Debian's aapt (API 29 framework-res) over src/main/res + every AAR's res/ to make
#     target/generated-sources/r/**/R.java (app package + one R per library package) and
#     the resource APK target/resources.ap_ that Robolectric loads (binary resources mode)
# Usage: android-res.sh <basedir> <builddir> [extra R packages, colon-separated]
set -euo pipefail
BASE=$1
OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
GEN=$OUT/generated-sources/r

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

split_list() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }

fix_res() { # $1 = res folder of an unpacked AAR: rewrite what aapt 1 (Debian's) cannot read
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
    # <id name="x"/> (aapt2 shorthand) -> <item type="id" name="x"/>
    s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<id\s+name="([^"]*)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    # a format= on a reused android: attribute is "already defined" for aapt 1: drop it
    s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*\bname="android:)}{$1$2}g;
    s{(<attr\b[^>]*\bname="android:[^"]*")\s+format="[^"]*"}{$1}g;
  '
  # aapt 1 does not see ids that a layout declares (@+id) after their first use (@id): make
  # every plain @id/ reference in non-values XML declare the id
  find "$1" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
}

unpack() { # $1 = path of an .aar in the local repository; prints the unpacked folder
  local aar=$1 ver art grp dir
  ver=$(basename "$(dirname "$aar")"); art=$(basename "$(dirname "$(dirname "$aar")")")
  grp=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")
  dir=$OUT/aar/$grp.$art-$ver
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o -DD "$aar" -d "$dir"
    fix_res "$dir/res"
    touch "$dir/.unpacked"
  fi
  echo "$dir"
}

add_classes() { # $1 = unpacked aar folder, $2 = class output folder
  # -DD: AAR class files carry 1970 time stamps, and maven-resources-plugin's copy skips a
  # file whose time stamp is not newer than the (missing) target's 0
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o -DD "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
  done
  return 0
}

rm -rf "$OUT/aar-classes" "$OUT/aar-test-classes"   # no stale classes after a version change
mkdir -p "$OUT/aar-classes" "$OUT/aar-test-classes" "$GEN"
mapfile -t MAIN_AARS < <(split_list "$OUT/aar-main.txt")
mapfile -t ALL_AARS < <(split_list "$OUT/aar-test.txt")

RES_ARGS=(-S "$RES")
PKGS=()
declare -A IS_MAIN=()
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
for aar in "${MAIN_AARS[@]}"; do
  IS_MAIN[$aar]=1
  dir=$(unpack "$aar")
  add_classes "$dir" "$OUT/aar-classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  fi
done
for aar in "${ALL_AARS[@]}"; do
  [ -n "${IS_MAIN[$aar]:-}" ] && continue
  dir=$(unpack "$aar")
  add_classes "$dir" "$OUT/aar-test-classes"
done

[ -n "${3:-}" ] && IFS=: read -ra MORE <<< "$3" && PKGS+=("${MORE[@]}")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSET_ARGS=()
[ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" -J "$GEN" -F "$OUT/resources.ap_" \
  --output-text-symbols "$OUT" ${EXTRA:+--extra-packages "$EXTRA"} \
  "${ASSET_ARGS[@]}" "${RES_ARGS[@]}"
