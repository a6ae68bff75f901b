#!/usr/bin/env bash
# Stand-in for the MySQL server that InitiateProcess and ConnManager setting "2" reach: installs
# Debian's MariaDB when missing, turns on TLS, starts it, lets root@localhost log in over TCP with
# the password PASSWORD (unix_socket login kept) and loads src/main/resources/process_monitor.sql.
# Safe to run twice.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q mariadb-server
fi
# TLS, as a MySQL 5.7+ server offers it by default, with a self-signed certificate.
tls=/etc/mysql/mariadb.conf.d/99-tls.cnf
if [ ! -f "$tls" ]; then
	command -v openssl >/dev/null || { apt-get update -q && apt-get install -y -q openssl; }
	mkdir -p /etc/mysql/tls
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
		-keyout /etc/mysql/tls/key.pem -out /etc/mysql/tls/cert.pem 2>/dev/null
	chown mysql /etc/mysql/tls/key.pem
	printf '[mariadbd]\nssl_cert=/etc/mysql/tls/cert.pem\nssl_key=/etc/mysql/tls/key.pem\n' > "$tls"
	if mariadb-admin ping >/dev/null 2>&1; then
		service mariadb restart
	fi
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start
fi
mariadb -u root <<'SQL'
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('PASSWORD');
FLUSH PRIVILEGES;
SQL
mariadb -u root < src/main/resources/process_monitor.sql
