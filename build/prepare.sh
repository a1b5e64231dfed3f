#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Puts the unpacked AARs' classes on the class path,
# gathers the sources that are in the build and links the resources with Debian's aapt into the
# R classes and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Each AAR (copied by Maven to target/aar/NAME.aar) is unpacked to target/aar/NAME/, and its
# classes.jar onto the main classes, or the test classes for what only the tests use.
mkdir -p $T/classes $T/test-classes
# A served class that stubs/ stands in for (and its inner classes) is not unzipped.
stubbed=()
while read -r c; do stubbed+=("$c.class" "$c\$*.class"); done < <(cd stubs && find . -name '*.java' | sed 's|^\./||; s|\.java$||')
for a in $T/aar/*.aar; do
	d=${a%.aar}
	n=$(basename "$d")
	[ -d "$d" ] && continue
	unzip -qqo "$a" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
	# Debian's aapt reads an id as an item; constraintlayout's res does not link and no layout uses it.
	[ -d "$d/res/values" ] && sed -i 's|<id name=|<item type="id" name=|g' "$d"/res/values*/*.xml
	case "$n" in constraintlayout) rm -rf "$d/res" ;; esac
	# Mapbox's old SDK is read by the code as com.mapboxlegacy.mapboxsdk: jarjar relocates its
	# classes (and the R they read) there, and its manifest names that package for its R.
	if [ "$n" = mapbox-android-sdk ]; then
		echo 'rule com.mapbox.mapboxsdk.** com.mapboxlegacy.mapboxsdk.@1' > "$d/jarjar-rules.txt"
		java -cp "$(printf '%s:' $T/tools/*.jar)" com.tonicsystems.jarjar.Main process "$d/jarjar-rules.txt" "$d/classes.jar" "$d/relocated.jar"
		mv "$d/relocated.jar" "$d/classes.jar"
		sed -i 's/package="com.mapbox.mapboxsdk"/package="com.mapboxlegacy.mapboxsdk"/' "$d/AndroidManifest.xml"
	fi
	dest=$T/classes
	case "$n" in monitor) dest=$T/test-classes ;; esac
	[ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$dest" -x 'META-INF/*' "${stubbed[@]}" 2>/dev/null || true
done

# 2. Sources: src/main/java less the files that build/excluded-sources.txt keeps out, and stubs/.
rm -rf $T/sources
mkdir -p $T/sources
grep -o '^src/main/java/[^ #]*' build/excluded-sources.txt | sort > $T/excluded.txt || true
find src/main/java -name '*.java' -o -name '*.kt' | sort | comm -23 - $T/excluded.txt | while read -r f; do
	mkdir -p "$T/sources/$(dirname "${f#src/main/java/}")"
	cp "$f" "$T/sources/${f#src/main/java/}"
done
if [ -d stubs ]; then
	(cd stubs && find . -name '*.java' -o -name '*.kt') | while read -r f; do
		mkdir -p "$T/sources/$(dirname "$f")"
		cp "stubs/$f" "$T/sources/$f"
	done
fi

# 3a. The sync database template (asset sync/Sync.db.zip) is built from build/sync-db.sql; aapt
# puts src/main/assets into the resource APK, where Robolectric reads assets from.
if [ ! -f src/main/assets/sync/Sync.db.zip ] || [ build/sync-db.sql -nt src/main/assets/sync/Sync.db.zip ]; then
	rm -rf $T/syncdb && mkdir -p $T/syncdb src/main/assets/sync
	sqlite3 $T/syncdb/Sync.db < build/sync-db.sql >/dev/null
	(cd $T/syncdb && jar cMf Sync.db.zip Sync.db)
	mv $T/syncdb/Sync.db.zip src/main/assets/sync/Sync.db.zip
fi
# 3b. The features database that the backend stand-in serves (class path resource
# backend/features_1.db.zip), built the same way from stubs/backend/features-db.sql.
if [ ! -f $T/classes/backend/features_1.db.zip ] || [ stubs/backend/features-db.sql -nt $T/classes/backend/features_1.db.zip ]; then
	rm -rf $T/featuresdb && mkdir -p $T/featuresdb $T/classes/backend
	sqlite3 $T/featuresdb/features_1.db < stubs/backend/features-db.sql >/dev/null
	(cd $T/featuresdb && jar cMf features_1.db.zip features_1.db)
	mv $T/featuresdb/features_1.db.zip $T/classes/backend/features_1.db.zip
fi

# 3. Resources: the app's res/ first, then each AAR's. Material's layouts that Debian's aapt
# cannot link are left out; no app layout uses them.
rm -f $T/aar/material/res/layout*/material_{clock,timepicker,textinput_timepicker,chip_input_combo,radial_view_group}*.xml
args=(-S src/main/res)
packages=(com.melletor.karttaselaincore app app.map)
for d in $T/aar/*/; do
	[ -d "$d/res" ] && args+=(-S "$d/res")
	[ -f "$d/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s:' "${packages[@]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" -A src/main/assets \
	-I $FRAMEWORK -J $T/sources --extra-packages "${extra%:}" -F $T/resources.ap_

# 4. Where Robolectric finds the manifest and the linked resources.
mkdir -p $T/test-classes/com/android/tools src/main/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.melletor.karttaselain
EOF
