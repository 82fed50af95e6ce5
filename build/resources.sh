#!/usr/bin/env bash
# Links the app's resources with those of the AARs (unpacked by build/aars.sh) into R and
# build/app/target/app.ap_, and points Robolectric at them through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=build/app/target
mkdir -p $t/test-classes/com/android/tools $t/generated-sources/r
res_args=(-S src/main/res)
packages=()
for dir in build/aars/target/aar/x/*; do
  case "$(basename "$dir")" in monitor-*|mapbox-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]}"):com.renlalio.baselibrary:lib.oppo
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r --extra-packages "$extra" -F $t/app.ap_
# aapt 1 refuses the assets' non-ASCII names, so they are added to the package afterwards.
(cd src/main && jar uf0M "$root/$t/app.ap_" assets)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$t/app.ap_
android_custom_package=com.gardalix.position
PROPS
# The MSA OAID SDK's native library, which the app loads at start: an empty stand-in.
mkdir -p $t/native
gcc -shared -fPIC -o $t/native/libmsaoaidsec.so stubs/msaoaidsec.c
