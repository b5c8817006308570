#!/usr/bin/env bash
# Starts the app here: the stand-in API server (stubs/server) on this machine, then the app from its
# launcher intent under Robolectric, its host on this machine. Prints the texts of the screen it lands
# on and saves a screenshot (target/start-screen.png).
# Usage: bash build/start.sh [EMAIL:PASSWORD]   (with an account, the app starts with its saved sign-in)
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/android/resources.ap_ ] || bash build/prepare.sh
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.signIn="${1:-}" 2>&1 \
  | grep -v '^\[stub-api\]\|^\[Robolectric\] WARN'
