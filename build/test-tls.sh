#!/bin/bash
# self-signed certificate for the external-IP stand-in of stubs/ (named in stubs/hosts) + a trust store holding it
set -euo pipefail
D="$1/target/tls"; rm -rf "$D"; mkdir -p "$D"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=public-ip-api.appspot.com" -ext "SAN=dns:public-ip-api.appspot.com" \
  -storetype PKCS12 -keystore "$D/server.p12" -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias server -keystore "$D/server.p12" -storepass changeit -rfc -file "$D/server.pem"
keytool -importcert -alias server -file "$D/server.pem" -storetype PKCS12 \
  -keystore "$D/truststore.p12" -storepass changeit -noprompt
