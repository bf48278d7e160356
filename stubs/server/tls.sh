#!/usr/bin/env bash
# Makes, with the JDK's keytool, the self-signed key the server stand-in serves its https hosts with
# (keystore.p12) and the trust store the test JVM reads through -Djavax.net.ssl.trustStore (truststore.p12).
# Usage: tls.sh <hosts file> <output dir>. The pair is made once per machine and per host list, in the
# temp folder, so that every checkout on this machine trusts whichever copy of the stand-in holds the ports.
set -euo pipefail
hosts="$1"; out="$2"
base="${TMPDIR:-/tmp}"
sum=$(grep -v '^#' "$hosts" | sha1sum | cut -c1-12)
shared="$base/medicinehelper-stub-tls-$sum"
if [ ! -f "$shared/truststore.p12" ]; then
  tmp=$(mktemp -d "$base/medicinehelper-stub-tls.XXXXXX")
  san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$hosts")
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=server stand-in" \
    -ext "SAN=$san" -keystore "$tmp/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias stub -keystore "$tmp/keystore.p12" -storepass changeit -file "$tmp/stub.cer" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$tmp/stub.cer" -keystore "$tmp/truststore.p12" \
    -storetype PKCS12 -storepass changeit 2>/dev/null
  # another build may have made it meanwhile: keep the first one
  mv -T "$tmp" "$shared" 2>/dev/null || rm -rf "$tmp"
fi
mkdir -p "$out"
cp "$shared/keystore.p12" "$shared/truststore.p12" "$out/"
