#!/usr/bin/env bash
# Installs Debian's mariadb-server where it is missing, starts it on 127.0.0.1:3306 and creates the
# database and user that example/dravedor's data-area settings name. Safe to run twice.
set -eu

SUDO=""
[ "$(id -u)" -eq 0 ] || SUDO="sudo"

if [ ! -x /usr/sbin/mariadbd ] && [ ! -x /usr/sbin/mysqld ]; then
	$SUDO apt-get update
	$SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

if ! mysqladmin --protocol=tcp -h 127.0.0.1 -P 3306 ping >/dev/null 2>&1; then
	$SUDO mkdir -p /run/mysqld
	$SUDO chown mysql:mysql /run/mysqld
	[ -d /var/lib/mysql/mysql ] || $SUDO mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	$SUDO sh -c 'nohup setsid mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &'
	for i in $(seq 1 60); do
		mysqladmin --protocol=tcp -h 127.0.0.1 -P 3306 ping >/dev/null 2>&1 && break
		[ "$i" -eq 60 ] && { echo "MariaDB did not start, see /tmp/mariadb.log" >&2; exit 1; }
		sleep 1
	done
fi

$SUDO mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS dravedor_dev CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'dravedor'@'localhost' IDENTIFIED BY 'dravedor';
CREATE USER IF NOT EXISTS 'dravedor'@'127.0.0.1' IDENTIFIED BY 'dravedor';
GRANT ALL PRIVILEGES ON dravedor_dev.* TO 'dravedor'@'localhost';
GRANT ALL PRIVILEGES ON dravedor_dev.* TO 'dravedor'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB ready on 127.0.0.1:3306 (database dravedor_dev, user dravedor)"
