#!/usr/bin/env bash
# Stand-in for the smart card: a SoftHSM 2 token with a signer key and certificate (see README.md, "Stand-ins").
# Usage: stubs/card.sh DIR [SERIAL] [PIN] [KEY]
# The first run in DIR makes a test root CA, a time-stamp (TSA) certificate and DIR/softhsm2.conf;
# every run adds one card whose certificate's subject CN and serialNumber are SERIAL, with an RSA key
# or, when KEY is ec, a P-384 EC key.
set -euo pipefail
DIR=$1
SERIAL=${2:-12345678901}
PIN=${3:-1234}
NEWKEY=rsa:2048
[ "${4:-rsa}" = ec ] && NEWKEY="ec -pkeyopt ec_paramgen_curve:P-384"
MODULE=/usr/lib/softhsm/libsofthsm2.so
mkdir -p "$DIR/tokens"
DIR=$(cd "$DIR" && pwd)
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
cd "$DIR"

if [ ! -f root.crt ]; then
    printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > softhsm2.conf
    cat > ext.cnf <<'CNF'
[signer]
basicConstraints = critical, CA:FALSE
keyUsage = critical, digitalSignature, nonRepudiation
certificatePolicies = 2.16.792.1.2.1.1.5.7.1.1
[tsa]
basicConstraints = critical, CA:FALSE
keyUsage = critical, digitalSignature
extendedKeyUsage = critical, timeStamping
CNF
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -keyout root.key -out root.crt \
        -subj "/C=TR/O=Test/CN=Test Kok Sertifika" \
        -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
    openssl req -new -newkey rsa:2048 -nodes -keyout tsa.key -out tsa.csr -subj "/C=TR/O=Test/CN=Test Zaman Damgasi" 2>/dev/null
    openssl x509 -req -sha256 -days 3650 -in tsa.csr -CA root.crt -CAkey root.key -set_serial "0x$(openssl rand -hex 8)" \
        -extfile ext.cnf -extensions tsa -out tsa.crt 2>/dev/null
fi

ID=$(openssl rand -hex 8)
openssl req -new -newkey $NEWKEY -nodes -keyout "$SERIAL.key" -out "$SERIAL.csr" \
    -subj "/C=TR/CN=$SERIAL/serialNumber=$SERIAL" 2>/dev/null
openssl x509 -req -sha256 -days 730 -in "$SERIAL.csr" -CA root.crt -CAkey root.key -set_serial "0x$ID" \
    -extfile ext.cnf -extensions signer -out "$SERIAL.crt" 2>/dev/null
openssl x509 -in "$SERIAL.crt" -outform DER -out "$SERIAL.der"

softhsm2-util --init-token --free --label "Kart $SERIAL" --so-pin 5678 --pin "$PIN" >/dev/null
softhsm2-util --import "$SERIAL.key" --token "Kart $SERIAL" --label signer --id "$ID" --pin "$PIN" >/dev/null
pkcs11-tool --module "$MODULE" --token-label "Kart $SERIAL" --login --pin "$PIN" \
    --write-object "$SERIAL.der" --type cert --id "$ID" --label signer >/dev/null

echo "export SOFTHSM2_CONF=$DIR/softhsm2.conf"
