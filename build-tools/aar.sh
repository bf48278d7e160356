#!/usr/bin/env bash
# Helper for the Maven build of an old-style (android.support) Android app on the JVM.
# Maven resolves the AARs (type aar) and writes their paths, in dependency order, to a file
# (maven-dependency-plugin:build-classpath, includeTypes=aar); this script does the rest.
#
#   aar.sh classes   AAR_LIST DEST_DIR
#       unzip classes.jar and libs/*.jar of every AAR into DEST_DIR (a module's target/classes).
#   aar.sh resources AAR_LIST WORK_DIR MANIFEST APP_RES_DIR GEN_SRC_DIR GEN_TEST_RES_DIR [APP_PACKAGES]
#       unpack every AAR's res/, run aapt once over the app's and the libraries' res/:
#       R.java for the app package and for every library package (--extra-packages), BuildConfig.java,
#       WORK_DIR/resources.ap_ and, in GEN_TEST_RES_DIR, com/android/tools/test_config.properties,
#       which tells Robolectric where the app's manifest and resources are.
#       APP_PACKAGES (colon-separated): the app's own packages that import an R class of their own.
set -euo pipefail

unzip_to() {  # unzip_to ARCHIVE DEST: unpack all of ARCHIVE into DEST (unzip, else the JDK's jar)
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

read_list() { tr ':' '\n' < "$1" | sed '/^$/d'; }

cmd=$1; shift
case "$cmd" in
classes)
  list=$1 dest=$2
  tmp=$(mktemp -d)
  n=0
  for aar in $(read_list "$list"); do
    n=$((n+1))
    unzip_to "$aar" "$tmp/$n"
    for j in "$tmp/$n/classes.jar" "$tmp/$n"/libs/*.jar; do
      if [ -f "$j" ]; then unzip_to "$j" "$dest"; fi
    done
  done
  rm -rf "$tmp"
  echo "aar.sh: classes of $n AARs unpacked into $dest"
  ;;
resources)
  list=$1 work=$2 manifest=$3 appres=$4 gensrc=$5 gentestres=$6 apppkgs=${7-}
  framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
  command -v aapt >/dev/null || { echo "aar.sh: aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
  [ -f "$framework" ] || { echo "aar.sh: $framework not found: apt-get install android-framework-res" >&2; exit 1; }
  rm -rf "$work/aars" "$gensrc"
  mkdir -p "$work/aars" "$gensrc" "$gentestres/com/android/tools"
  resargs=(-S "$appres")
  pkgs=()
  n=0
  for aar in $(read_list "$list"); do
    n=$((n+1))
    d="$work/aars/$(printf %03d $n)-$(basename "$aar" .aar)"
    unzip_to "$aar" "$d"
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resargs+=(-S "$d/res")
    # a library whose R.txt lists symbols gets its own R class (its classes.jar refers to it)
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      case " ${pkgs[*]-} " in *" $p "*) ;; *) pkgs+=("$p") ;; esac
    fi
  done
  extra=$(IFS=:; echo "${pkgs[*]-}")
  extra=${apppkgs}${apppkgs:+${extra:+:}}${extra}
  assets="$(dirname "$manifest")/assets"          # src/main/assets, if the app has one
  assetargs=()
  if [ -d "$assets" ]; then assetargs=(-A "$assets"); else assets="$work/assets"; mkdir -p "$assets"; fi
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$manifest" "${resargs[@]}" "${assetargs[@]}" -I "$framework" \
    ${extra:+--extra-packages "$extra"} \
    -J "$gensrc" -F "$work/resources.ap_"
  # BuildConfig, as the Android Gradle plugin would make it for a debug build
  app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
  vcode=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' "$manifest" | head -1)
  vname=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$manifest" | head -1)
  mkdir -p "$gensrc/${app_pkg//.//}"
  cat > "$gensrc/${app_pkg//.//}/BuildConfig.java" <<JAVA
package $app_pkg;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "$app_pkg";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = ${vcode:-1};
  public static final String VERSION_NAME = "${vname:-1.0}";
}
JAVA
  cat > "$gentestres/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_merged_resources=$appres
android_merged_assets=$assets
android_resource_apk=$work/resources.ap_
PROPS
  echo "aar.sh: aapt linked the app's res/ and $(( ${#resargs[@]} / 2 - 1 )) libraries' res/; R classes for the app and ${#pkgs[@]} library packages"
  ;;
*) echo "usage: aar.sh classes|resources ..." >&2; exit 2 ;;
esac
