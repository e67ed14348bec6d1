# Unpacks the AndroidX AARs that Maven copied to target/aars: their classes go into target/classes,
# and aapt links their resources with the app's into target/resources.apk and the R classes in target/r.
set -e
cd target
rm -rf aar r && mkdir -p aar r classes
res= pkgs=
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt 1 does not know the <id name="x"/> shorthand.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
    fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J r -F resources.apk
