#!/bin/sh
# Build step run by the pom at generate-sources: unpacks each AAR the project depends on, puts its classes
# into target/classes and its resources beside the app's, then lets aapt make R and the resource package
# that Robolectric reads.
# Arguments: the build directory, then the AAR files.
set -e
out=$1
shift
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"
res=""
for aar in "$@"; do
	dir="$out/aar/$(echo "$aar" | tr '/' '_')"
	if [ ! -f "$dir/.unpacked" ]; then
		mkdir -p "$dir"
		unzip -o -q "$aar" -d "$dir"
		if [ -f "$dir/classes.jar" ]; then
			unzip -o -q "$dir/classes.jar" -d "$out/classes"
		fi
		touch "$dir/.unpacked"
	fi
	if [ -d "$dir/res" ]; then
		res="$res -S $dir/res"
	fi
done
assets=""
if [ -d src/main/assets ]; then
	assets="-A src/main/assets"
fi
# The tests' own media files join the package that only Robolectric reads.
if [ -d src/test/assets ]; then
	assets="$assets -A src/test/assets"
fi
aapt package -f -m --auto-add-overlay \
	-I /usr/share/android-framework-res/framework-res.apk \
	-M src/main/AndroidManifest.xml -S src/main/res $res $assets \
	-J "$out/generated-sources/r" -F "$out/radio.ap_" \
	--extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat
