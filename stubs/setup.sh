#!/bin/sh
# Makes stubs/run/ for the stand-in (standin.py): a self-signed certificate for the hosts it
# answers, a PKCS12 trust store holding it (password changeit) and a hosts file, for the JVM:
# -Djdk.net.hosts.file=stubs/run/hosts -Djavax.net.ssl.trustStore=stubs/run/truststore.p12
set -e
run="$(cd "$(dirname "$0")" && pwd)/run"
hosts="forex-data-feed.swissquote.com query1.finance.yahoo.com model-host.example datafeed.dukascopy.com fxdesk.example"
mkdir -p "$run"
if [ ! -f "$run/cert.pem" ] || [ ! -f "$run/key.pem" ]; then
  rm -f "$run/truststore.p12"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=127.0.0.1" \
    -keyout "$run/key.pem" -out "$run/cert.pem" \
    -addext "subjectAltName=IP:127.0.0.1,DNS:localhost$(for h in $hosts; do printf ',DNS:%s' "$h"; done)" 2>/dev/null
fi
[ -f "$run/truststore.p12" ] || keytool -importcert -noprompt -alias standin -file "$run/cert.pem" \
  -keystore "$run/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 localhost $hosts" > "$run/hosts"
