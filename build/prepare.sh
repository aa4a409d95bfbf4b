#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class path, makes R.java and the
# resource package with Debian's aapt, and builds the empty placeholder libolcjn.so.
set -euo pipefail
shopt -s nullglob
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" "$target/aapt"
for aar in "$target"/aars/*.aar; do
  unzip -qo "$aar" classes.jar -d "$target/aapt/tmp" && unzip -qo "$target/aapt/tmp/classes.jar" -d "$target/classes" -x 'META-INF/*'
  rm -f "$target/aapt/tmp/classes.jar"
done
# framework-res is API 29: foreground service types newer than that are unknown to aapt.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f -m -M "$target/aapt/AndroidManifest.xml" -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_"
echo 'void olcjn_placeholder(void) {}' > "$target/native/olcjn.c"
gcc -shared -fPIC -o "$target/native/libolcjn.so" "$target/native/olcjn.c"
cp stubs/tun2socks/libtun2socks.sh "$target/native/libtun2socks.so"
chmod +x "$target/native/libtun2socks.so"
