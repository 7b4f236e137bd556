# Unpacks the AARs copied by maven-dependency-plugin, links src/main/res with their res through
# Debian's aapt, and writes R for the app and for each library whose R the tree does not hold.
set -e
T=target; rm -rf $T/aarx $T/generated-sources/r; mkdir -p $T/aarx $T/classes $T/generated-sources/r
OWN=" $(find src/main/java -name R.java -exec sed -n 's/^package \(.*\);/\1/p' {} + | tr '\n' ' ')"
RES=""; PKGS=""
for a in $T/aar/*.aar; do n=$(basename $a .aar); d=$T/aarx/$n; mkdir -p $d; (cd $d && unzip -q -o ../../../$a)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -q -o ../aarx/$n/classes.jar -x 'META-INF/*' 2>/dev/null || true)
  if [ -d $d/res ]; then RES="$RES -S $d/res"; fi
  p=$(grep -oE 'package="[^"]+"' $d/AndroidManifest.xml | cut -d'"' -f2)
  case "$OWN" in *" $p "*) ;; *) PKGS="$PKGS:$p";; esac
  find $d/res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${PKGS#:}
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ru.jalnezo.simedpatientcommon\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
