#!/bin/sh
# Unpacks the AAR dependencies and makes R for the app and the libraries with Debian's aapt.
# Usage: sh res.sh [build directory]
set -e
T=$(cd "$(dirname "$0")" && pwd)/${1:-target}
case "$1" in /*) T=$1;; esac
rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/generated-sources/r
pkgs=""; res=""
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar); mkdir -p $d; (cd $d && jar xf $a)
  [ -f $d/classes.jar ] && (cd $T/classes && jar xf $d/classes.jar)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  if [ -d $d/res ]; then pkgs="$pkgs:$p"; res="$res -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages ${pkgs#:}:com.torvonix.favorites:com.torvonix.screensaver:com.torvonix.softcontroller.lib:com.torvonix.resources:org.cybergarage:com.torvonix.third_party_apps \
  -F $T/resources.ap_
# The assets go in with jar, which writes their folder entries (aapt's -A writes none); Robolectric
# lists an asset folder's subfolders only from them (AssetManager.list("app_layouts") must name each
# app's folder, as on a device).
(cd src/main && jar uMf $T/resources.ap_ assets)
