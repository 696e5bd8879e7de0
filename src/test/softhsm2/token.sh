#!/usr/bin/env bash
# Makes the PKCS#11 token for runs and tests: a SoftHSM2 token "BIT test" (user PIN 1111) under
# target/softhsm2, holding an RSA key pair and its self-signed certificate (id 01) put there with
# opensc's pkcs11-tool. Run from the project root; programs then need
# SOFTHSM2_CONF=target/softhsm2/softhsm2.conf (the tests get it from pom.xml).
set -euo pipefail
dir=$PWD/target/softhsm2
lib=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$dir"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir/tokens" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label "BIT test" --so-pin 12345678 --pin 1111 > /dev/null
cd "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=BIT test RSA" \
  -addext "keyUsage=critical,digitalSignature,nonRepudiation" -keyout key.pem -out cert.pem 2> /dev/null
openssl pkcs8 -topk8 -nocrypt -in key.pem -outform DER -out privkey.der
openssl pkey -in key.pem -pubout -outform DER -out pubkey.der
openssl x509 -in cert.pem -outform DER -out cert.der
for type in privkey pubkey cert; do
  pkcs11-tool --module "$lib" --token-label "BIT test" --login --pin 1111 --usage-sign \
    --write-object $type.der --type $type --id 01 --label "BIT test" > /dev/null
done
rm -f key.pem privkey.der
