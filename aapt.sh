#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources) with the paths of every resolved AAR:
# puts their classes in target/classes and makes R (target/r) and target/app.ap_ with aapt.
set -euo pipefail
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res=() packages=() n=0
for aar in "$@"; do
    n=$((n + 1)); dir=target/aar/$n
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J target/r -F target/app.ap_
