#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (cwd = project dir). Env from the pom:
# APP_PACKAGE BACKEND_URL BACKEND_KEY VERSION_NAME VERSION_CODE MIN_SDK TARGET_SDK FRAMEWORK_RES
# 1) unzips AAR classes into target/classes (test-only AARs into target/test-classes)
# 2) patches AAR + app res for aapt v1 / Debian's framework-res, one aapt call -> R.java, resources.ap_
# 3) writes BuildConfig.java and Robolectric's test_config.properties
set -euo pipefail
T=$PWD/target; A=$T/android; GEN=$T/generated-sources/android
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# Up to date when nothing it reads changed since the last run (keeps parallel builds from clashing).
STAMP=$T/android-res.stamp; KEY="$APP_PACKAGE|$BACKEND_URL|$BACKEND_KEY|$VERSION_NAME|$VERSION_CODE|${TARGET_SDK:-}"
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$KEY" ] && [ -f "$GEN/${APP_PACKAGE//.//}/BuildConfig.java" ] &&
   [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml "$0" -newer "$STAMP" 2>/dev/null | head -1)" ]; then
  echo "android-res: up to date"; exit 0
fi
rm -f "$STAMP"
rm -rf "$A" "$GEN"; mkdir -p "$A/aar" "$A/assets" "$GEN" "$T/classes" "$T/test-classes"

# 1. unzip AARs; merge classes.jar + libs/*.jar into classes dirs
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d=$A/aar/$n
  unzip -q -o "$aar" -d "$d"
  out=$T/test-classes; [ -f "$T/aar/main/$n.aar" ] && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' -d "$out"
  done
done

# 2. app manifest + res copies; android: attrs that Debian's framework-res lacks
cp -r src/main/res "$A/res"; cp src/main/AndroidManifest.xml "$A/AndroidManifest.xml"
MAIN_AARS=(); for f in "$T"/aar/main/*.aar; do MAIN_AARS+=("$A/aar/$(basename "$f" .aar)"); done
aapt dump resources "$FW" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$A/fw-attrs.txt"
RES_DIRS=("$A/res"); for d in "${MAIN_AARS[@]}"; do [ -d "$d/res" ] && RES_DIRS+=("$d/res"); done
XMLS=$(find "${RES_DIRS[@]}" -name '*.xml'; echo "$A/AndroidManifest.xml")
missing=$(grep -ohE 'android:[A-Za-z0-9_]+' $XMLS | sed 's/android://' | sort -u | comm -23 - "$A/fw-attrs.txt")
sedx=('s#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      's#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g')
for m in $missing; do
  sedx+=("s# android:$m=\"[^\"]*\"##g" "\#<attr name=\"android:$m\"[^>]*/>#d" "\#<item name=\"android:$m\">[^<]*</item>#d")
done
echo "android-res: stripping android attrs missing from framework-res: $(echo $missing)"
sedargs=(); for e in "${sedx[@]}"; do sedargs+=(-e "$e"); done
echo "$XMLS" | xargs sed -E -i "${sedargs[@]}"

# manifest: package=, Firebase component registrars (library manifests are not merged otherwise)
M=$A/AndroidManifest.xml
grep -q 'package=' "$M" || sed -i "0,/<manifest /s//<manifest package=\"$APP_PACKAGE\" /" "$M"
regs=$(cat "${MAIN_AARS[@]/%//AndroidManifest.xml}" 2>/dev/null | grep -oE 'com\.google\.firebase\.components:[A-Za-z0-9_.$]+' | sort -u || true)
if [ -n "$regs" ]; then
  svc='<service android:name="com.google.firebase.components.ComponentDiscoveryService" android:exported="false">'
  for r in $regs; do svc+="<meta-data android:name=\"$r\" android:value=\"com.google.firebase.components.ComponentRegistrar\"/>"; done
  svc+='</service>'
  python3 -c 'import sys;p,s=sys.argv[1:];t=open(p).read();i=t.rindex("</application>");open(p,"w").write(t[:i]+s+"\n    "+t[i:])' "$M" "$svc"
fi

# one aapt call: R for the app and every library package with a non-empty R.txt
pkgs=(); ress=()
for d in "${MAIN_AARS[@]}"; do
  [ -d "$d/res" ] && ress+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v "^$APP_PACKAGE\$" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$M" -S "$A/res" "${ress[@]}" -I "$FW" \
  --extra-packages "$extra" --version-name "$VERSION_NAME" --version-code "$VERSION_CODE" \
  --min-sdk-version "${MIN_SDK:-24}" --target-sdk-version "${TARGET_SDK:-34}" \
  -F "$A/resources.ap_" -J "$GEN" --output-text-symbols "$A"

# 3. BuildConfig + Robolectric config
jstr() { printf '"%s"' "$(printf '%s' "$1" | sed 's/\\/\\\\/g; s/"/\\"/g')"; }
P=$GEN/${APP_PACKAGE//.//}; mkdir -p "$P"
cat > "$P/BuildConfig.java" <<EOF
package $APP_PACKAGE;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$APP_PACKAGE";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = $(jstr "$VERSION_NAME");
  public static final int VERSION_CODE = $VERSION_CODE;
  public static final String BACKEND_URL = $(jstr "$BACKEND_URL");
  public static final String BACKEND_KEY = $(jstr "$BACKEND_KEY");
}
EOF
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$M
android_merged_resources=$A/res
android_merged_assets=$A/assets
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-res: R for $APP_PACKAGE + ${#pkgs[@]} library packages; BuildConfig $VERSION_NAME ($VERSION_CODE) -> $BACKEND_URL"
echo "$KEY" > "$STAMP"
