#!/bin/sh
# Run by Maven (generate-sources) from the project dir; $1 = ${project.build.directory} (absolute).
# 1. unpack every aar copied by maven-dependency-plugin (target/aar-files, target/aar-test-files)
# 2. put each aar's classes.jar (+ libs/*.jar) on the classpath by unzipping it into
#    target/classes (main aars) or target/test-classes (test-only aars)
# 3. make the aar resources palatable to Debian's aapt (v1)
# 4. zip the content folder src/main/content into the raw resource R.raw.files
# 5. aapt: R.java for the app + extra packages + every library package whose code uses its R,
#    and target/resources.ap_ (compiled resources) for Robolectric
set -eu
T=$1
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_EXTRA_PACKAGES=de.teldatix.android.eyeguidemap
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
rm -rf "$T/aar"

x() { # unzip $1 into dir $2 (unzip is much faster than one JVM per jar, but optional)
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
res_args="-S src/main/res"
libs=""
unpack() { # $1 = dir with .aar files, $2 = class output dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$d" && x "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then x "$j" "$2"; fi
    done
    if [ -d "$d/res" ]; then res_args="$res_args -S $d/res"; fi
    if [ -s "$d/R.txt" ]; then libs="$libs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$T/aar-files" "$T/classes"
unpack "$T/aar-test-files" "$T/test-classes"

# R classes only for library packages whose bytecode references them (R is stripped from aars)
packages=$APP_EXTRA_PACKAGES
for p in $libs; do
  if grep -rqaF "$(echo "$p" | tr . /)/R\$" "$T/classes"; then packages="$packages:$p"; fi
done

# aapt2-isms that aapt v1 rejects:
#  - <id name=".."/> shorthand                      -> <item type="id" name=".."/>
#  - format on android: attrs in <declare-styleable> -> "Attribute android:alpha has already been defined"
#  - forward references to ids declared later in a layout (@id/x before @+id/x)
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name=#<item type="id" name=#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
find "$T/aar" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

# the content archive that SplashActivity unpacks
mkdir -p "$T/content-res/raw"
rm -f "$T/content-res/raw/files.zip"
jar --create --no-manifest --file "$T/content-res/raw/files.zip" -C src/main/content .

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  $res_args -S "$T/content-res" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$packages"
