#!/usr/bin/env bash
# Build step of pom.xml: unpacks the AARs that target/aar holds (classes into target/classes),
# runs Debian's aapt over the app's and the libraries' resources (R.java into
# target/generated-sources/r, the resource APK target/resources.ap_) and makes the platform
# stand-in's key and trust stores.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-unpacked"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
    done
    rm -rf "$target/classes/META-INF"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" -I "$framework" \
  "${res_args[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

if [ ! -f "$target/platform-trust.p12" ]; then
  keytool -genkeypair -alias platform -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.platform.example \
    -ext SAN=dns:www.platform.example,dns:www.config-service.example,dns:localhost,ip:127.0.0.1 \
    -keystore "$target/platform-key.p12" -storetype PKCS12 -storepass platform -keypass platform
  keytool -exportcert -alias platform -keystore "$target/platform-key.p12" -storepass platform -file "$target/platform.cer"
  keytool -importcert -noprompt -alias platform -file "$target/platform.cer" \
    -keystore "$target/platform-trust.p12" -storetype PKCS12 -storepass platform
fi
