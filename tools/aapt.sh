#!/usr/bin/env bash
# Makes R.java and the binary resource apk (resources, assets, manifest) that Robolectric reads,
# with Debian's aapt, which it installs with apt-get where it is missing.
# Usage: tools/aapt.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  sudo=""
  [ "$(id -u)" -ne 0 ] && sudo=sudo
  export DEBIAN_FRONTEND=noninteractive
  $sudo apt-get update -qq
  $sudo apt-get install -y -qq --no-install-recommends aapt android-framework-res
fi
rm -rf "$out/generated-sources/r" "$out/aapt"
mkdir -p "$out/generated-sources/r" "$out/aapt"
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  -A "$base/src/main/assets" -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/aapt/resources.ap_"
