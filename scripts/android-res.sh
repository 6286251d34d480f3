#!/usr/bin/env bash
# Makes what an Android build would: unpacks the AARs onto the class paths, links the app's and the
# libraries' resources with Debian's aapt (aapt1) into R.java and target/resources.ap_, and tells
# Robolectric where they are. Run by Maven at generate-sources; $1 is the build directory.
set -euo pipefail
base=$(pwd)
out=${1:-$base/target}
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
work=$out/aar-x; rm -rf "$work"; mkdir -p "$work"

# aapt2-era resources → aapt1: <id name/> items, no format= on android: attrs, @+id outside values.
fixres() {
    find "$1" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
    find "$1" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
    for d in "$1"/navigation*; do
        [ -d "$d" ] || continue
        x="$1/xml${d#$1/navigation}"; mkdir -p "$x"; mv "$d"/* "$x"/; rmdir "$d"
    done
    find "$1" -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#@navigation/#@xml/#g'
}

resdirs=()
libs=()
for kind in main test; do
    for aar in "$out/aar/$kind"/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar); dir=$work/$name
        mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
        dest=$out/classes; [ "$kind" = test ] && dest=$out/test-classes
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            fixres "$dir/res"; resdirs+=(-S "$dir/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            [ -f "$dir/R.txt" ] && libs+=("$pkg:$dir/R.txt")
        fi
    done
done

appres=$out/app-res; rm -rf "$appres"; cp -r src/main/res "$appres"; fixres "$appres"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S "$appres" "${resdirs[@]}" "${assets[@]}" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --output-text-symbols "$out"

# aapt1 knows no navigation type: R.navigation aliases the graphs now in R.xml.
rjava=$out/generated-sources/r/com/obtenex/R.java
navs=$(find src/main/res -path 'src/main/res/navigation*' -name '*.xml' -exec basename {} .xml \; | sort -u)
if [ -n "$navs" ]; then
    body=$(for n in $navs; do echo "        public static final int $n = xml.$n;"; done)
    python3 - "$rjava" "$body" <<'PY'
import sys
p, body = sys.argv[1], sys.argv[2]
s = open(p).read()
i = s.rstrip().rfind('}')
s = s[:i] + "    public static final class navigation {\n" + body + "\n    }\n" + s[i:]
open(p, 'w').write(s)
PY
fi

# Each library's R from its R.txt, with the final ids from the app's symbols.
for lib in "${libs[@]}"; do
    pkg=${lib%%:*}; txt=${lib#*:}
    [ "$pkg" = com.obtenex ] && continue
    d=$out/generated-sources/r/$(echo "$pkg" | tr . /); mkdir -p "$d"
    awk -v pkg="$pkg" '
        FNR == NR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[key] = v; next }
        { key = $2 " " $3; if (!(key in val)) next; t[$2] = 1; line[$2] = line[$2] "        public static " \
            ($1 == "int[]" ? "final int[] " : "final int ") $3 " = " val[key] ";\n" }
        END { print "package " pkg ";\npublic final class R {"; for (k in t) print "    public static final class " k " {\n" line[k] "    }"; print "}" }
    ' "$out/R.txt" "$txt" > "$d/R.java"
done

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.obtenex
PROPS
