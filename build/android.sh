#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts the support AARs' classes on the class path,
# makes R with aapt from src/main/res and the AARs' resources, points Robolectric at them,
# and builds the sound engine stand-in (stubs/soundgen) with gcc.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native" "$t/aar-x"
res=(); pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar); x="$t/aar-x/$name"
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$t/classes"
  fi
  [ -d "$x/res" ] && res+=(-S "$x/res")
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=co.seqvence.seqvence2.free
P
if [ -d "$base/stubs/soundgen" ]; then
  jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$t/native/libsoundgen.so" "$base"/stubs/soundgen/*.c -lm -lpthread
fi
