#!/usr/bin/env bash
# The start command: starts the app under Robolectric and runs the options given (README, "Start";
# they are read by src/test/java/com/ixmeto/swms/AppStart.java, one word a line).
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -q test -Dtest=AppStart -Dstart "-Dstart.args=$(printf '%s\n' "$@")"
