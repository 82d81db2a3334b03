#!/usr/bin/env bash
# Points the fixed names that the app calls (the vendor's server, the relay of the server id in
# stubs/server/data/server.txt, the connectivity check) at this machine, the stand-in server.
set -eu
id=$(sed -n 's/^LICENSEID=//p' "$(dirname "$0")/data/server.txt")
for name in cps.vendor.example "cps-$id.relay.example" "webcps-$id.relay.example" clients3.google.com; do
  grep -qE "^127\.0\.0\.1\s.*\s$name(\s|\$)|^127\.0\.0\.1\s+$name(\s|\$)" /etc/hosts || echo "127.0.0.1 $name" >> /etc/hosts
done
