#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources, from the project root).
#  1. unpacks every AAR that maven-dependency-plugin copied to $OUT/aars;
#  2. extracts each AAR's classes.jar (and libs/*.jar) into $OUT/classes, which is on the
#     compile and test class paths;
#  3. compiles src/main/res together with every AAR's res/ with aapt: R.java for the app,
#     its extra packages and every library package, plus the packaged resources (resources.ap_);
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
# Needs: apt-get install -y aapt android-framework-res   (and unzip)
set -euo pipefail

OUT=${1:-target}
APP_PACKAGE=io.almezo.schoolandroid
APP_EXTRA_PACKAGES=(io.almezo.common io.almezo.discovery io.almezo.landmark io.almezo.order io.almezo.login io.almezo.map io.almezo.gallery
                    io.almezo.personal io.almezo.search io.almezo.shop io.almezo.takeout)
MANIFEST=src/main/AndroidManifest.xml
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null && [ -f "$FRAMEWORK_RES" ] || {
  echo "android-res.sh: needs aapt and $FRAMEWORK_RES: apt-get install -y aapt android-framework-res" >&2
  exit 1
}

rm -rf "$OUT/aar" "$OUT/generated-sources/r"
mkdir -p "$OUT/aar" "$OUT/classes" "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"

res_args=(-S src/main/res)            # the app's res/ first: the first -S wins on a clash
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
packages=("${APP_EXTRA_PACKAGES[@]}")
declare -A seen_res
for aar in "$OUT"/aars/*.aar; do
  dir="$OUT/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$OUT/classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    # aapt rejects an enum/flag attr defined twice ("already defined with incompatible format"):
    # skip a res/ identical to one already added (androidx.core 1.0.0 = support-compat 28.0.0)
    sum=$(cd "$dir/res" && find . -type f | LC_ALL=C sort | xargs md5sum | md5sum | cut -c1-32)
    if [ -z "${seen_res[$sum]:-}" ]; then seen_res[$sum]=1; res_args+=(-S "$dir/res"); fi
  fi
  if [ -d "$dir/assets" ] && [ -n "$(find "$dir/assets" -type f -print -quit)" ]; then
    asset_args+=(-A "$dir/assets")
  fi
  # a library whose R.txt lists symbols gets its own R class (package from its manifest)
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt_cmd=("$AAPT" package -f -m --auto-add-overlay
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}"
  -I "$FRAMEWORK_RES"
  -J "$OUT/generated-sources/r" --extra-packages "$extra"
  -F "$OUT/resources.ap_")
echo "+ ${aapt_cmd[*]}"
"${aapt_cmd[@]}"
# the app ships its own Manifest.java for the permission its manifest declares: aapt's copy goes
rm -f "$OUT/generated-sources/r/${APP_PACKAGE//.//}/Manifest.java"
rm -rf "$OUT/aars"   # the next build copies the current set again: no AAR left over from an old pom

# Robolectric 4.18.1 reads only these three keys (DefaultManifestFactory); assets come from the .ap_
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$(cd "$OUT" && pwd)/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
