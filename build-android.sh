#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) with the build directory as $1.
# Unpacks every AAR listed by dependency:build-classpath, puts the classes of main-scope AARs into
# target/classes and of test-only AARs into target/test-classes, and runs Debian's aapt once over the
# project's res/ plus every AAR's res/ to produce R.java for com.draletec.sdk and for every AAR package
# (same ids) and the resource apk Robolectric loads (binary resources mode).
set -euo pipefail
T="$1"; B="$(cd "$T/.." && pwd)"; A="$T/android"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ]; then
    echo "installing Debian packages aapt android-framework-res" >&2
    { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res; } >&2
  else
    echo "need: sudo apt-get install aapt android-framework-res" >&2; exit 1
  fi
fi
rm -rf "$A/aars" "$T/generated-sources/aapt"; mkdir -p "$A/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
main_list="$(tr ':\n' '\n\n' < "$A/aar-main.txt" | grep -v '^$' || true)"
res_args=(); pkgs=()
while IFS= read -r aar || [ -n "$aar" ]; do
  [ -n "$aar" ] || continue
  name="$(basename "$aar" .aar)"; d="$A/aars/$name"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if grep -qxF "$aar" <<<"$main_list"; then dest="$T/classes"; else dest="$T/test-classes"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's framework-res is API 29: drop references to attributes it lacks (android:lStar, API 31)
    grep -rlE 'android:lStar' "$d/res" | xargs -r sed -i -E '/<attr name="android:lStar"\/>/d; s/ android:lStar="[^"]*"//g' || true
    # aapt (v1) has no <id name=".."/> tag (aapt2 only): rewrite to <item type="id" name=".."/>
    grep -rl '<id ' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
    res_args+=(-S "$d/res")
  fi
  p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done < <(tr ':\n' '\n\n' < "$A/aar-all.txt")
extra="$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/aapt" --extra-packages "$extra" \
  -F "$A/resources.ap_" > "$A/aapt.log" 2>&1 || { cat "$A/aapt.log" >&2; exit 1; }
echo "aapt: $(echo "$extra" | tr : '\n' | wc -l) library R packages, apk $(stat -c %s "$A/resources.ap_") bytes"
