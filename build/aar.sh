#!/usr/bin/env bash
# Unpacks the support library AARs (copied to target/aar by the dependency plugin) into
# target/classes, then builds R and the resource package target/resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/generated-sources/r"
res=()
pkgs=()
for aar in "$out"/aar/*.aar; do
	dir="$out/aar-unpacked/$(basename "$aar" .aar)"
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
	fi
	if [ -d "$dir/res" ]; then
		res+=(-S "$dir/res")
	fi
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
	-F "$out/resources.ap_" -A src/main/assets -0 mp3 --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
