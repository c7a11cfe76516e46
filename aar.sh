#!/usr/bin/env bash
# Maven AAR'ı sınıf yoluna koymaz: her AAR'ın classes.jar'ı target/classes'a açılır,
# R.txt'lerinden (paketi AndroidManifest.xml'de) R sınıfları üretilir.
set -eu
cd "$(dirname "$0")"
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" target/classes
for a in target/aar/*.aar; do
  unzip -p "$a" classes.jar > target/aar/classes.jar && unzip -qo target/aar/classes.jar -d target/classes
  pkg=$(unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
  unzip -p "$a" R.txt >> "$gen/$pkg.txt" 2>/dev/null || true
done
for t in "$gen"/*.txt; do
  pkg=$(basename "$t" .txt) && mkdir -p "$gen/${pkg//.//}"
  sort -u "$t" | sort -s -k2,2 | awk -v p="$pkg" '
    BEGIN { print "package " p "; public final class R {" }
    $2 != t { if (t) print "}"; t = $2; print "public static final class " t " {" }
    { v = $4; for (i = 5; i <= NF; i++) v = v " " $i; print "public static " $1 " " $3 " = " v ";" }
    END { if (t) print "}"; print "}" }' > "$gen/${pkg//.//}/R.java"
  rm "$t"
done
