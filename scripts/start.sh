#!/usr/bin/env bash
# Starts the back end with what it needs: MariaDB and mosquitto (installed and started by
# services.sh), then builds the jar and runs it on port 8080 under /api.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B -q package -DskipTests
exec java -jar target/project-0.0.1-SNAPSHOT.jar "$@"
