#!/usr/bin/env bash
# Runs the app in its host: starts the backend stand-in (stubs/backend), then the start example
# (example/) under Robolectric against it. Usage: bash run.sh [link], e.g. a panel.example link.
set -euo pipefail
cd "$(dirname "$0")"
port=${BASINA_STUB_PORT:-8099}
python3 stubs/backend/server.py "$port" 2>/dev/null &
stub=$!
trap 'kill $stub' EXIT
base=http://127.0.0.1:$port/
mvn -B -q -Dstyle.color=never test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false \
    -Dbasina.coreBaseUrl="$base" -Dbasina.strapiBaseUrl="$base" -Dbasina.link="${1:-}"
