#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, makes R with
# Debian's aapt from src/main/res and the libraries' res, and copies the sources that
# compile (src/main/java less build/excluded.txt) for the Kotlin compiler.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
EXCLUDED=${EXCLUDED:-build/excluded.txt}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/libres $T/generated-sources/r

# 1. AAR classes onto the class path, and their res, fixed for aapt.
pkgs=()
resargs=()
for aar in $T/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/libres/$n
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d/x"
    [ -f "$d/x/classes.jar" ] && unzip -q -o "$d/x/classes.jar" -d $T/classes -x 'META-INF/MANIFEST.MF'
    for j in "$d"/x/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/MANIFEST.MF'; done
    if [ -d "$d/x/res" ]; then
      mkdir -p "$d/res"
      for f in "$d"/x/res/*; do
        b=$(basename "$f")
        # framework-res 29 lacks what -v31 and later folders use
        if [[ $b =~ -v([0-9]+) ]] && [ "${BASH_REMATCH[1]}" -ge 31 ]; then continue; fi
        cp -r "$f" "$d/res/"
      done
      find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
        s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g;
        s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;'
      find "$d/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
    fi
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resargs+=(-S "$d/res")
    pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/x/AndroidManifest.xml")")
  fi
done

# 2. android:lStar (API 31) for core 1.9.0: a tiny package "android" that declares it.
L=$T/lstar
if [ ! -f $L/lstar.apk ]; then
  mkdir -p $L/res/values
  cat > $L/res/values/public.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  cat > $L/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
  aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -I $FW -F $L/lstar.apk
fi

# 3. R for the app and for every library package, and the resource package for Robolectric.
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $T/generated-sources/r/*
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" --auto-add-overlay \
  -I $FW -I $L/lstar.apk -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_ \
  2> >(grep -v "entry index(1607) is beyond" >&2)

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$(realpath $T)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=vn.elmemex.app
EOF

# The stand-in Thư ký server's self-signed certificate (stubs/), trusted by the test JVM (pom.xml).
[ -f $T/stub-tls.p12 ] || keytool -genkeypair -alias may-chu-gia -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost -storetype PKCS12 \
  -keystore $T/stub-tls.p12 -storepass changeit -keypass changeit 2>/dev/null

# 4. androidx.test:monitor (an AAR Robolectric needs) onto the test class path.
for aar in $T/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  unzip -q -o -p "$aar" classes.jar > $T/test-aar.jar
  unzip -q -o $T/test-aar.jar -d $T/test-classes -x 'META-INF/MANIFEST.MF'
done

# 5. The sources that compile: all but those on build/excluded.txt.
rm -rf $T/src-main; mkdir -p $T/src-main
src=src/main/java/vn/elmemex/app
grep -v '^\s*\(#\|$\)' "$EXCLUDED" | sed "s|^|$src/|" | sort > $T/excluded.lst || true
find $src -name '*.kt' | sort | comm -23 - $T/excluded.lst | while read -r f; do
  mkdir -p "$T/src-main/$(dirname "${f#src/main/java/}")"
  cp "$f" "$T/src-main/${f#src/main/java/}"
done
