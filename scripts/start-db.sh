#!/usr/bin/env bash
# Installs (when missing) and starts MariaDB on localhost, then creates the databases and the user
# that c3p0-config.xml and the tests use. Run as root; running it again does no harm.
set -e
if ! command -v mariadbd >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start >/dev/null || (mysqld_safe >/dev/null 2>&1 &)
fi
for i in $(seq 60); do
	mariadb-admin ping >/dev/null 2>&1 && break
	sleep 1
done
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS enterprise;
CREATE DATABASE IF NOT EXISTS enterprise2;
CREATE USER IF NOT EXISTS 'enterprise'@'localhost' IDENTIFIED BY 'enterprise';
GRANT ALL ON enterprise.* TO 'enterprise'@'localhost';
GRANT ALL ON enterprise2.* TO 'enterprise'@'localhost';
SQL
