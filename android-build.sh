#!/usr/bin/env bash
# Does what Maven can't for an Android app: fetches the artifacts in android-deps.txt one by one (Maven can't
# resolve the AndroidX graph), unpacks their classes onto the class path (Maven puts no AAR there), and links
# the app's and the libraries' resources with aapt2 into target/resources.apk, the apk that Robolectric
# loads, writing their R classes to target/generated-sources/r. Run by pom.xml in the initialize phase.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
# The libraries are unpacked once for each version of the list; the app's resources are linked every time.
if [ ! "$t/android.done" -nt android-deps.txt ]; then
  rm -rf "$t/deps" "$t/aar" "$t/res"
  mkdir -p "$t/classes" "$t/test-classes" "$t/aar" "$t/res"

  # Each artifact without its transitive dependencies; the scope says where it goes.
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-deps</artifactId>'
    echo '<version>1</version><dependencies>'
    grep -v '^#' android-deps.txt | while IFS=: read -r g a v type scope; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type>"
      echo "<scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
      echo '</exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'
  } > "$t/android-deps.pom"
  mvn -q -B -f "$t/android-deps.pom" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory="$t/deps" -Dmdep.useSubDirectoryPerScope=true

  # Kotlin needs META-INF's *.kotlin_module files; service registrations are appended, so that one jar's
  # don't replace another's.
  unpack() {
    unzip -qo "$1" -x 'META-INF/services/*' 'META-INF/MANIFEST.MF' 'META-INF/versions/*' module-info.class -d "$2"
    unzip -Z1 "$1" | { grep '^META-INF/services/.' || true; } | while read -r s; do
      mkdir -p "$2/META-INF/services"
      unzip -p "$1" "$s" >> "$2/$s"
    done
  }

  for scope in compile test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for f in "$t/deps/$scope"/*; do
      case $f in
        *.jar) unpack "$f" "$out" ;;
        *.aar)
          d=$t/aar/$(basename "$f" .aar)
          unzip -qo "$f" -d "$d"
          for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unpack "$j" "$out"; fi
          done
          if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            aapt2 compile --dir "$d/res" -o "$t/res/$(basename "$d").zip"
          fi
          ;;
      esac
    done
  done
  touch "$t/android.done"
fi

# Only libraries with resources of their own get an R class.
packages=()
for d in "$t"/aar/*; do
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r"
aapt2 compile --dir src/main/res -o "$t/res/app.zip"
libs=()
for z in "$t"/res/*.zip; do
  [ "$z" = "$t/res/app.zip" ] || libs+=(-R "$z")
done
framework=$(ls "$t"/deps/provided/android-all-*.jar)
aapt2 link -o "$t/resources.apk" -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libs[@]}" -R "$t/res/app.zip" --java "$t/generated-sources/r" --non-final-ids \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
