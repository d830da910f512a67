#!/bin/bash
# Stand-in key material for stubs/CheckServer.java, made at build time: a self-signed certificate
# for both splash check hosts (server.p12) and a trust store that holds it (trust.p12).
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass stubpass -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=m.splashcheck.example \
    -ext SAN=dns:m.splashcheck.example,dns:m.streaming-portal.example,dns:localhost
keytool -exportcert -keystore "$dir/server.p12" -storepass stubpass -alias stub -file "$dir/stub.crt"
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass stubpass \
    -alias stub -file "$dir/stub.crt"
