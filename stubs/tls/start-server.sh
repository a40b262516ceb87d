#!/usr/bin/env bash
# Stand-in for the remote TLS server the TLS tester (sdk.bouncycastle.Tester) connects to:
# Debian's `openssl s_server`, TLS 1.3 only, on loopback, answering requests with its status page.
# Uses the server key/certificate made by make-stores.sh. Runs in the foreground (Ctrl-C stops it).
# Usage: stubs/tls/start-server.sh [DIR] [PORT]   (defaults /mnt/testCerts, 28443)
set -euo pipefail
DIR=${1:-/mnt/testCerts}
PORT=${2:-28443}
exec openssl s_server -accept "127.0.0.1:$PORT" -tls1_3 -www \
    -cert "$DIR/server/server.crt" -key "$DIR/server/server.key"
