#!/usr/bin/env bash
# Makes the replacements' TLS key pair (for every host in stubs/hosts) and the trust store the app's runs use.
set -euo pipefail
dir=$1; pass=$2
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.cer"
san=$(grep -v '^#' "$(dirname "$0")/../stubs/hosts" | awk '{for(i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}')
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=replacements \
  -ext "SAN=$san" -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" >/dev/null
keytool -exportcert -alias server -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.cer" >/dev/null
keytool -importcert -noprompt -alias server -file "$dir/server.cer" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass "$pass" >/dev/null
