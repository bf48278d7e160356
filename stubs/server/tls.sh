#!/usr/bin/env bash
# Makes, with the JDK's keytool, the key the server stand-in serves its https hosts with
# (keystore.p12: a certificate for every host of stubs/hosts) and the trust store the test JVM reads
# through -Djavax.net.ssl.trustStore (truststore.p12).
# Usage: tls.sh <hosts file> <output dir>.
# The certificate is signed by a certificate authority made once per machine, in the temp folder, and
# the trust store holds that authority: so every checkout on this machine trusts whichever copy of
# the stand-in holds the ports, whatever its host list.
set -euo pipefail
hosts="$1"; out="$2"
base="${TMPDIR:-/tmp}"
ca="$base/medicinehelper-stub-ca"
pass=changeit
if [ ! -f "$ca/truststore.p12" ]; then
  tmp=$(mktemp -d "$base/medicinehelper-stub-ca.XXXXXX")
  keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=server stand-in CA" \
    -ext bc:c -keystore "$tmp/ca.p12" -storetype PKCS12 -storepass $pass -keypass $pass 2>/dev/null
  keytool -exportcert -rfc -alias ca -keystore "$tmp/ca.p12" -storepass $pass -file "$tmp/ca.pem" 2>/dev/null
  keytool -importcert -noprompt -alias ca -file "$tmp/ca.pem" -keystore "$tmp/truststore.p12" \
    -storetype PKCS12 -storepass $pass 2>/dev/null
  # another build may have made it meanwhile: keep the first one
  mv -T "$tmp" "$ca" 2>/dev/null || rm -rf "$tmp"
fi
sum=$(grep -v '^#' "$hosts" | cat - "$ca/ca.pem" | sha1sum | cut -c1-12)
if [ -f "$out/keystore.p12" ] && [ "$(cat "$out/hosts.sum" 2>/dev/null)" = "$sum" ]; then
  exit 0
fi
mkdir -p "$out"
rm -f "$out/keystore.p12" "$out/truststore.p12"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$hosts")
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=server stand-in" \
  -keystore "$out/keystore.p12" -storetype PKCS12 -storepass $pass -keypass $pass 2>/dev/null
keytool -certreq -alias stub -keystore "$out/keystore.p12" -storepass $pass 2>/dev/null \
  | keytool -gencert -rfc -alias ca -keystore "$ca/ca.p12" -storepass $pass -validity 3650 -ext "SAN=$san" \
      > "$out/stub.pem" 2>/dev/null
keytool -importcert -noprompt -alias ca -file "$ca/ca.pem" -keystore "$out/keystore.p12" -storepass $pass 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$out/stub.pem" -keystore "$out/keystore.p12" -storepass $pass 2>/dev/null
cp "$ca/truststore.p12" "$out/truststore.p12"
# copies built before the authority existed (self-signed, one per host list) are trusted too
for legacy in "$base"/medicinehelper-stub-tls-*/truststore.p12; do
  [ -f "$legacy" ] || continue
  keytool -importkeystore -noprompt -srckeystore "$legacy" -srcstorepass $pass -srcalias stub \
    -destkeystore "$out/truststore.p12" -deststorepass $pass -destalias "legacy-$(basename "$(dirname "$legacy")")" >/dev/null 2>&1 || true
done
rm -f "$out/stub.pem"
echo "$sum" > "$out/hosts.sum"
