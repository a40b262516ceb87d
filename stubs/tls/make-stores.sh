#!/usr/bin/env bash
# Stand-in for the test certificates of the TLS tester (sdk.bouncycastle.Tester): makes, with Debian's
# openssl, the two PKCS12 key stores Tester.testRemoteServer opens, with the password it names:
#   $DIR/rsa_TestUser/rsa.TestUser.pfx      RSA 2048 client key with its self-signed certificate
#   $DIR/sm2_TestUser/sm2.TestUser.enc.pfx  SM2 key with its self-signed SM3withSM2 certificate
# and the RSA key/certificate the local TLS 1.3 server stand-in (start-server.sh) serves:
#   $DIR/server/server.key, $DIR/server/server.crt
# Usage: stubs/tls/make-stores.sh [DIR]   (DIR defaults to /mnt/testCerts, the folder Tester names)
set -euo pipefail
DIR=${1:-/mnt/testCerts}
PASS=KEYSTORE_PASSWORD
mkdir -p "$DIR/rsa_TestUser" "$DIR/sm2_TestUser" "$DIR/server"
T=$(mktemp -d)
trap 'rm -rf "$T"' EXIT

# RSA client key and certificate
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/C=CN/O=Test/CN=rsa.TestUser" \
    -keyout "$T/rsa.key" -out "$T/rsa.crt" 2>/dev/null
openssl pkcs12 -export -name rsa.TestUser -inkey "$T/rsa.key" -in "$T/rsa.crt" \
    -passout "pass:$PASS" -out "$DIR/rsa_TestUser/rsa.TestUser.pfx"

# SM2 key and certificate (a key entry in a PKCS12 store needs its certificate)
openssl genpkey -algorithm SM2 -out "$T/sm2.key"
openssl req -x509 -new -key "$T/sm2.key" -sm3 -sigopt "distid:1234567812345678" -days 3650 \
    -subj "/C=CN/O=Test/CN=sm2.TestUser" -out "$T/sm2.crt"
openssl pkcs12 -export -name sm2.TestUser -inkey "$T/sm2.key" -in "$T/sm2.crt" \
    -passout "pass:$PASS" -out "$DIR/sm2_TestUser/sm2.TestUser.enc.pfx"

# Server key and certificate for start-server.sh
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/CN=localhost" \
    -keyout "$DIR/server/server.key" -out "$DIR/server/server.crt" 2>/dev/null

echo "stores written under $DIR"
