#!/usr/bin/env bash
# Does for the Maven build what an Android Gradle build does with the app's libraries: fetches
# Capacitor's Android library from npm, unpacks the AARs that Maven copied to target/aars and puts
# their classes on the class path, then packs the app's, Capacitor's and the AARs' resources and
# assets with Debian's aapt into target/resources.ap_ and writes their R classes. The committed
# com/velbenia/app/R.java stays the app's R (res/values/public.xml keeps its ids).
set -euo pipefail
base=$1 out=$2
cap=$base/node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || (cd "$base" && npm ci --no-audit --no-fund)
rm -rf "$out/aar" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/assets" "$out/classes" "$out/generated-sources/r"
res=() packages=com.getcapacitor.android
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out/classes"
  if [ -d "$dir/res" ]; then
    # aapt v1 takes ids only as <item type="id">.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  [ ! -s "$dir/R.txt" ] || packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
cp -r "$base/src/main/assets/." "$cap/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$out/framework.jar" -S "$base/src/main/res" -S "$cap/res" "${res[@]}" \
  -A "$out/assets" -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"
rm "$out/generated-sources/r/com/velbenia/app/R.java"
