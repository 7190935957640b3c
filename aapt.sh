#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# copied every AAR (direct + transitive, all scopes) to target/aar/<groupId>.<artifactId>.aar.
# 1) unpack each AAR; its classes.jar is unpacked into target/classes, which Maven puts
#    on both the compile and the test class path
# 2) aapt: R.java for the app and for every library that has resources (--extra-packages),
#    plus the binary resource package target/resources.ap_ (with assets) for Robolectric
set -e
T=$PWD/target RES="" PKGS=""
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi; }
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unz "$aar" "$d"
  if [ -f "$d/classes.jar" ]; then unz "$d/classes.jar" $T/classes; fi
  if [ -d "$d/res" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $RES \
  -A src/main/assets \
  --extra-packages "${PKGS#:}" \
  -J $T/generated-sources/r \
  -F $T/resources.ap_
