#!/usr/bin/env bash
# Installs MariaDB where it is missing, starts it, loads the dvu schema and creates the user that
# the datasource stand-in's default URL names (dvu / dvu on localhost). Run as root.
set -euo pipefail
cd "$(dirname "$0")"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
fi
service mariadb start
mariadb < 001_config/src/main/resources/dvu-schema.sql
mariadb -e "CREATE USER IF NOT EXISTS 'dvu'@'localhost' IDENTIFIED BY 'dvu'; GRANT ALL ON dvu.* TO 'dvu'@'localhost';"
