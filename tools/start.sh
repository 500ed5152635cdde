#!/usr/bin/env bash
# The start command: starts the app under Robolectric and runs the options given (README, "Start";
# they are read by src/test/java/com/ixmeto/swms/AppStart.java, one word a line).
set -euo pipefail
cd "$(dirname "$0")/.."
# Servers the code names are settings (README, "Stand-ins and settings"); a start run points them at loopback.
exec mvn -B -q test -Dtest=AppStart "-Dstart.args=$(printf '%s\n' "$@")" \
  -Dswms.debug.uatUrl=http://127.0.0.1:8099 -Dswms.debug.releaseUrl=http://127.0.0.1:8099
