#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path (Robolectric's androidx.test AARs into target/test-libs,
# which surefire adds, so its test scan does not see them) and runs Debian's aapt over the app's and
# the AARs' resources: writes R (app + every AAR package) and the resource apk Robolectric reads.
set -euo pipefail
base=$1; target=$2
aar_dir=$target/aar
mkdir -p "$target/classes" "$target/test-libs" "$target/generated-sources/r"
res_args=(); packages=()
while IFS= read -r aar; do
  dir=${aar%.aar}
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case "$aar" in */androidx/test/*) dest=$target/test-libs ;; *) dest=$target/classes ;; esac
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && jar xf "$j")
    done
    rm -rf "$dest/META-INF"
    touch "$dir/.done"
  fi
  case "$aar" in */androidx/test/*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done < <(find "$aar_dir" -name '*.aar' | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.vellevex.chauchatraderpro
PROPS
