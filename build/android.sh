#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project folder (pom.xml: maven-antrun-plugin).
# 1. Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes go
#    to target/classes (main) or target/test-classes (test), which Maven puts on the class paths.
# 2. Compiles the app's resources with the main AARs' resources (Debian's aapt) into
#    target/resources.ap_ and the app's R, and writes each library's R with the merged ids.
# 3. Builds the native stand-in stubs/untrunc.c and links Debian's FFmpeg under the names
#    MainActivity loads, all in target/native (java.library.path of the tests).
set -euo pipefail
T=target X=target/aar-x GEN=target/generated-sources/r FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# These packages' R.java are part of src/main/java already.
KEEP=" androidx.recyclerview androidx.cardview androidx.test.core androidx.test.ext.junit "
rm -rf "$X" "$GEN" "$T/native"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes" "$T/native"

res=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in "$T/aar/$kind"/*.aar; do
    d=$X/$kind/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ $kind = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 knows neither <id> elements nor the API 31 attribute lStar.
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
        -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
      res+=(-S "$d/res")
    fi
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$GEN" --output-text-symbols "$T"

# Library bytecode reads its own R class: each gets the symbols of its R.txt with the merged values.
for d in "$X"/main/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$KEEP" in *" $pkg "*) continue ;; esac
  f=$GEN/${pkg//.//}/R.java
  [ -f "$f" ] && continue
  mkdir -p "$(dirname "$f")"
  awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; typ[$2 " " $3] = $1; next }
    ($2 " " $3) in val && !seen[$2 " " $3]++ {
      k = $2 " " $3
      body[$2] = body[$2] "    public static " typ[k] " " $3 " = " val[k] ";\n"
    }
    END {
      print "package " pkg ";\npublic final class R {"
      for (t in body) print "  public static final class " t " {\n" body[t] "  }"
      print "}"
    }' "$T/R.txt" "$d/R.txt" > "$f"
done

gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" stubs/untrunc.c -o "$T/native/libuntrunc.so"
lib=/usr/lib/$(gcc -print-multiarch)
for pair in avcodec-57:avcodec.so.59 avfilter-6:avfilter.so.8 avformat-57:avformat.so.59 \
            avutil-55:avutil.so.57 swresample-2:swresample.so.4 swscale-4:swscale.so.6; do
  ln -sf "$lib/lib${pair#*:}" "$T/native/lib${pair%%:*}.so"
done
