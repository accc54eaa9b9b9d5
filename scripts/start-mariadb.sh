#!/usr/bin/env bash
# Installs MariaDB from Debian's packages where missing, starts it on this machine at port 3306
# where it is not running, and creates the schemas and the user that the tests and the example use.
# Run as root; running it again does no harm.
set -euo pipefail

if ! command -v mariadbd >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    setsid mysqld_safe --bind-address=127.0.0.1 --port=3306 </dev/null >/dev/null 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
fi

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS samepage;
CREATE DATABASE IF NOT EXISTS workspace_master;
CREATE USER IF NOT EXISTS 'zook'@'127.0.0.1' IDENTIFIED BY 'zook';
CREATE USER IF NOT EXISTS 'zook'@'localhost' IDENTIFIED BY 'zook';
GRANT ALL ON samepage.* TO 'zook'@'127.0.0.1', 'zook'@'localhost';
GRANT ALL ON workspace_master.* TO 'zook'@'127.0.0.1', 'zook'@'localhost';
SQL
echo "MariaDB is running on 127.0.0.1:3306 (user zook, password zook)"
