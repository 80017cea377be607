#!/usr/bin/env bash
# Starts what runs beside the code: the TSA stand-in (stubs/TsaStub.java) on 127.0.0.1:9235 and
# Debian's tinyproxy on 127.0.0.1:8888, logs and pid files under target/. Before that it installs
# tinyproxy, points tsa.example at this machine in /etc/hosts, makes the missing keys with keytool
# and builds if target/dependency is missing. Run as root from anywhere; run twice, it changes nothing.
set -eu
cd "$(dirname "$0")/.."
TSA_PASSWORD=tsa-password
CLIENT_PASSWORD='<keystore-password>'

command -v tinyproxy >/dev/null || { apt-get update -qq && apt-get install -y -qq tinyproxy >/dev/null; }
grep -q '[[:space:]]tsa\.example$' /etc/hosts || echo '127.0.0.1 tsa.example' >> /etc/hosts

if [ ! -f stubs/tsa.p12 ]; then
  rm -f stubs/tsa.cer
  keytool -genkeypair -keystore stubs/tsa.p12 -storetype PKCS12 -storepass "$TSA_PASSWORD" -alias tsa \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=TSA stand-in, O=Security, C=CO" -ext "EKU:critical=timeStamping"
fi
[ -f stubs/tsa.cer ] || keytool -exportcert -rfc -keystore stubs/tsa.p12 -storepass "$TSA_PASSWORD" -alias tsa -file stubs/tsa.cer
mkdir -p keyStorePath
[ -f keyStorePath/Test_Password_Password1.p12 ] || keytool -genkeypair -keystore keyStorePath/Test_Password_Password1.p12 \
  -storetype PKCS12 -storepass "$CLIENT_PASSWORD" -alias test -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=Test_Password_Password1, O=Security, C=CO"
[ -d target/dependency ] || mvn -B -q -DskipTests package

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
running target/tsa.pid || {
  java -cp "target/classes:target/dependency/*" stubs/TsaStub.java stubs/tsa.p12 "$TSA_PASSWORD" > target/tsa.log 2>&1 &
  echo $! > target/tsa.pid; }
running target/tinyproxy.pid || { tinyproxy -d -c stubs/tinyproxy.conf > target/tinyproxy.log 2>&1 & echo $! > target/tinyproxy.pid; }

answers() { (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for port in 9235 8888; do
  for _ in $(seq 60); do answers $port && break; sleep 0.5; done
  answers $port || { echo "Nothing answers on 127.0.0.1:$port; see target/tsa.log and target/tinyproxy.log" >&2; exit 1; }
done
echo "TSA stand-in on 127.0.0.1:9235 (tsa.example), tinyproxy on 127.0.0.1:8888"
