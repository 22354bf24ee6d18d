#!/usr/bin/env bash
# Unpacks the AARs, links their res with src/main/res by Debian's aapt into target/app.ap_,
# and compiles R for the app and each library package.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen/ids/values" "$t/classes"
res=(-S src/main/res) pkgs=()
for a in "$t"/dependency/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
# aapt v1 rejects <id> in values, android: attributes given a format again, and @id/x before @+id/x.
find "$t/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
{ echo '<resources>'
  grep -rhoE '"@id/[A-Za-z0-9_]+"' "$t/aar-x" | sort -u | sed -E 's|"@id/(.*)"|<item type="id" name="\1"/>|'
  echo '</resources>'; } > "$t/gen/ids/values/ids.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -S "$t/gen/ids" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" -F "$t/app.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name '*.java')
