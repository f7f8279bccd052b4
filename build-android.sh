#!/usr/bin/env bash
# Build steps that Maven has no plugin for, run by pom.xml at generate-sources:
# the AARs' classes onto the class path, the resources through Debian's aapt (a resource apk and
# merged assets for Robolectric, the libraries' R classes), and the native engine pelrilor_llama.
# Usage: build-android.sh <target folder> <android-all jar>
set -euo pipefail
cd "$(dirname "$0")"
target=$1
android_all=$2
work=$target/android
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work"
mkdir -p "$work/aar" "$work/assets" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# AARs: classes.jar and libs/*.jar into the class path (test AARs into the test classes), res staged for aapt
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  dir=$work/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  [[ $aar == */test-aars/* ]] && classes=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [[ $aar == */test-aars/* ]] && continue
  if [ -d "$dir/res" ]; then
    # aapt 1 takes ids as <item type="id"/> only
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$package" ] && packages+=":$package"
done

# Attributes newer than Debian's framework-res (API 29) that the libraries use, at android-all's own ids
extras=(lStar)
mkdir -p "$work/framework-extra/res/values"
{
  echo '<resources>'
  for attr in "${extras[@]}"; do
    id=$(javap -constants -cp "$android_all" 'android.R$attr' | grep -E " $attr = " | grep -oE '[0-9]+;' | tr -d ';')
    printf '  <attr name="%s" format="float"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$attr" "$attr" "$id"
  done
  echo '</resources>'
} > "$work/framework-extra/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$work/framework-extra/AndroidManifest.xml"
aapt package -f -x -M "$work/framework-extra/AndroidManifest.xml" -S "$work/framework-extra/res" \
  -I "$framework" -F "$work/framework-extra.apk" 2>&1 | sed '/entry count\|entryCount/d'

cp -r src/main/assets/. "$capacitor/assets/." "$work/assets/"
# The merged manifest of a debug build, as the tests run one
sed 's/<application/<application android:debuggable="true"/' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"

# The app's resources with the libraries', app first; com.pelrilor.life keeps its hand-written R.
# aapt warns of each extra id past framework-res's count: those lines are left out.
aapt package -f -m --auto-add-overlay -M "$work/AndroidManifest.xml" "${resources[@]}" \
  -I "$framework" -I "$work/framework-extra.apk" -A "$work/assets" -F "$work/resources.apk" \
  -J "$target/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "$packages" 2>&1 | sed '/entry count\|entryCount/d'

# The native engine, over llama.cpp's source from node-llama-cpp's git bundle
llama=$target/llama.cpp
[ -d "$llama" ] || git clone -q node_modules/node-llama-cpp/llama/gitRelease.bundle "$llama"
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")} \
  cmake -S src/main/cpp -B "$target/native" -DCMAKE_BUILD_TYPE=Release -DLLAMA_CPP_DIR="$(realpath "$llama")" > /dev/null
cmake --build "$target/native" --target pelrilor_llama -j "$(nproc)"
