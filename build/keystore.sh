#!/bin/bash
# Makes the back-end stand-in's TLS key (target/standin-keystore.jks, alias standin) with every host
# name of stubs/hosts as a SubjectAlternativeName, and a trust store holding its certificate
# (target/standin-trust.jks). Run from the project root; does nothing when both exist.
set -euo pipefail
T=${1:-target}
KS=$T/standin-keystore.jks
TS=$T/standin-trust.jks
mkdir -p $T
if [ ! -f "$KS" ]; then
  san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
  keytool -genkeypair -keystore "$KS" -storetype JKS -storepass changeit -keypass changeit \
    -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=feeds.example, O=Back-end stand-in" -ext "SAN=$san" >/dev/null 2>&1
  rm -f "$TS"
fi
if [ ! -f "$TS" ]; then
  keytool -exportcert -keystore "$KS" -storepass changeit -alias standin -rfc -file $T/standin.crt >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$TS" -storetype JKS -storepass changeit \
    -alias standin -file $T/standin.crt >/dev/null 2>&1
fi
