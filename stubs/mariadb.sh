#!/usr/bin/env bash
# Stand-in for the MySQL server that InitiateProcess and ConnManager setting "2" reach: installs
# Debian's MariaDB when missing, starts it, lets root@localhost log in over TCP with the password
# PASSWORD (unix_socket login kept) and loads src/main/resources/process_monitor.sql. Safe to run twice.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start
fi
mariadb -u root <<'SQL'
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('PASSWORD');
FLUSH PRIVILEGES;
SQL
mariadb -u root < src/main/resources/process_monitor.sql
