#!/usr/bin/env bash
# MariaDB 与 Redis：缺则安装，未应答则启动（仅 127.0.0.1），并建库 mivetra 与用户 mivetra/mivetra。可重复执行，需 root。
set -eu

missing=""
command -v mariadbd >/dev/null || missing="$missing mariadb-server"
command -v redis-server >/dev/null || missing="$missing redis-server"
if [ -n "$missing" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

if ! mariadb-admin --protocol=tcp -h127.0.0.1 ping >/dev/null 2>&1; then
    setsid service mariadb start </dev/null >/dev/null 2>&1 || true
    for i in $(seq 60); do
        mariadb-admin --protocol=tcp -h127.0.0.1 ping >/dev/null 2>&1 && break
        [ "$i" = 60 ] && { echo "MariaDB did not answer on 127.0.0.1:3306" >&2; exit 1; }
        sleep 1
    done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS mivetra;
CREATE USER IF NOT EXISTS 'mivetra'@'localhost' IDENTIFIED BY 'mivetra';
CREATE USER IF NOT EXISTS 'mivetra'@'127.0.0.1' IDENTIFIED BY 'mivetra';
GRANT ALL ON mivetra.* TO 'mivetra'@'localhost';
GRANT ALL ON mivetra.* TO 'mivetra'@'127.0.0.1';
SQL

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    mkdir -p /run/redis && chown redis:redis /run/redis
    runuser -u redis -- redis-server /etc/redis/redis.conf --bind 127.0.0.1 --daemonize yes
    for i in $(seq 30); do
        redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break
        [ "$i" = 30 ] && { echo "Redis did not answer on 127.0.0.1:6379" >&2; exit 1; }
        sleep 1
    done
fi
echo "MariaDB and Redis answer on 127.0.0.1"
