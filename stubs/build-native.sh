#!/usr/bin/env bash
# Builds the JNI stand-ins (src/main/c) for this machine: target/native/lib<name>.so, loaded by the app through
# -Djava.library.path (see app/pom.xml, surefire argLine). Arguments: <java.home> <output dir>.
set -euo pipefail
java_home="$1"
out="$2"
here="$(cd "$(dirname "$0")" && pwd)"
include="$java_home/include"
[ -f "$include/jni.h" ] || include="$(dirname "$java_home")/include"
mkdir -p "$out"
for pair in drugs_encryption:drugs_encryption.c dxy-ad:dxy_ad.c; do
  lib="${pair%%:*}"
  src="$here/src/main/c/${pair#*:}"
  gcc -shared -fPIC -O2 -Wall -I"$include" -I"$include/linux" -o "$out/lib$lib.so" "$src"
done
