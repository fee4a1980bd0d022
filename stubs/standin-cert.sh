#!/bin/bash
# Makes the server stand-in's key and certificate, for every name in stubs/hosts, into a PKCS12
# file that is also the trust store of the JVMs that run the app (see pom.xml, standin.jvm).
set -e
out=$1/standin.p12
[ -f "$out" ] && [ "$out" -nt stubs/hosts ] && exit 0
san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
mkdir -p "$1" && rm -f "$out"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "SAN=$san" -keystore "$out" -storetype PKCS12 -storepass standin -keypass standin >/dev/null 2>&1
