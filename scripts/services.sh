#!/usr/bin/env bash
# Installs (if absent) and starts MariaDB and the mosquitto MQTT broker from Debian's packages,
# then creates the database and its user and loads the schema. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo

need=""
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || need="$need mariadb-server mariadb-client"
[ -x /usr/sbin/mosquitto ] || need="$need mosquitto"
command -v mosquitto_sub >/dev/null 2>&1 || need="$need mosquitto-clients"
command -v jq >/dev/null 2>&1 || need="$need jq"
if [ -n "$need" ]; then
    $SUDO apt-get update -qq
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi

if ! $SUDO mariadb -e 'SELECT 1' >/dev/null 2>&1; then
    $SUDO service mariadb start
fi
if ! mosquitto_pub -h localhost -t dorlatix/ping -m ping >/dev/null 2>&1; then
    $SUDO mosquitto -d  # default settings: listens on localhost:1883
    for _ in $(seq 20); do mosquitto_pub -h localhost -t dorlatix/ping -m ping >/dev/null 2>&1 && break; sleep 0.5; done
fi

# The application's database (dorlatix) and the one the tests create for themselves (dorlatix_test)
$SUDO mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS dorlatix DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'dorlatix'@'localhost' IDENTIFIED BY 'dorlatix';
GRANT ALL PRIVILEGES ON dorlatix.* TO 'dorlatix'@'localhost';
GRANT ALL PRIVILEGES ON dorlatix_test.* TO 'dorlatix'@'localhost';
SQL
$SUDO mariadb dorlatix < src/main/resources/schema.sql
echo "MariaDB and mosquitto are running; schema loaded into database dorlatix."
