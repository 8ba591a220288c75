#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources) in target/: unpacks each aar that Maven copied to aars/,
# puts its classes into classes/, and has Debian's aapt build resources.ap_ (read by Robolectric) and the
# libraries' R classes in generated-sources/r. The app's own R is src/main/java/com/obvonor/online/R.java.
set -eu
mkdir -p classes generated-sources/r
res=''; pkgs=''
for a in aars/*.aar; do
    d=${a%.aar}; rm -rf "$d"; unzip -q "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -q -o "$d/classes.jar" -d classes
    fi
    if [ -d "$d/res" ]; then
        res="$res -S $d/res"
        # aapt 1 does not read aapt2's <id name="..."/>
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M ../src/main/AndroidManifest.xml -A ../src/main/assets -S ../src/main/res $res \
    -F resources.ap_ -J generated-sources/r --extra-packages "${pkgs#:}"
rm generated-sources/r/com/obvonor/online/R.java
