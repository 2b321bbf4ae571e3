#!/usr/bin/env bash
# Plays the Android build's part for Maven: unpacks the AARs that copy-dependencies put in
# target/aars (classes into target/classes, test-only ones into target/test-classes), makes their
# resources readable for Debian's aapt 1, links them with src/main/res into R.java and
# target/resources.ap_, and writes the config through which Robolectric finds manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 aar, $2 classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$target/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qq -o "$1" -d "$dir" -x 'jni/*' 'prefab/*' 'modules/*' 2>/dev/null
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null
    done
    rewrite_res "$dir"
    touch "$dir/.done"
  fi
}

rewrite_res() { # syntax-only rewrites of aapt2 resources for aapt 1
  [ -d "$1/res" ] || return 0
  find "$1/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v([3-9][0-9]|[1-9][0-9]{2})(-.*)?$' -exec rm -rf {} +
  find "$1/res" -path '*/values*/*.xml' -exec perl -0pi -e '
    s{<id name="([^"]+)"\s*(/>|>\s*</id>)}{<item type="id" name="$1"/>}g;
    s{(<attr name="android:[^"]+")\s+format="[^"]*"}{$1}g;
    s{<attr format="[^"]*"\s+(name="android:[^"]+")}{<attr $1}g;
    s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
  ' {} +
  find "$1/res" -path '*/layout*/*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
}

mkdir -p $target/classes $target/test-classes
for aar in $target/aars/main/*.aar; do unpack "$aar" $target/classes; done
for aar in $target/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" $target/test-classes
done

res_args=() packages=()
for aar in $target/aars/main/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

mkdir -p $target/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $framework -J $target/generated-sources/r -F $target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

config=$target/test-classes/com/android/tools
mkdir -p $config
cat > $config/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.miberex
PROPS
