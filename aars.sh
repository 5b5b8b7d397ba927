#!/usr/bin/env bash
# Unpacks each AAR given (':'-joined paths) into target/classes and makes every R class with aapt.
set -euo pipefail
out=target/aar; mkdir -p "$out" target/classes target/generated-sources/r
res=(); pkgs=()
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
   dir="$out/$(basename "$aar" .aar)"
   unzip -qo "$aar" -d "$dir"
   if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
   if [ -d "$dir/res" ]; then
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
      res+=(-S "$dir/res")
   fi
   if [ -s "$dir/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
   -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/app.ap_ \
   ${extra:+--extra-packages "$extra"}
