#!/usr/bin/env bash
# Kurar, derler ve bütün testleri root olarak kendi ağ ad alanında çalıştırır: yalnız lo ve
# 10.77.0.1/24 - 10.77.0.2/24 veth çifti; Sender.scan gerçek ağa hiç ulaşamaz.
set -eu
cd "$(dirname "$0")"
command -v unzip >/dev/null && command -v ip >/dev/null || { apt-get update && apt-get install -y unzip iproute2; }
npm ci --ignore-scripts --no-audit --no-fund
# Maven'ın istediği her şey ağ ad alanına girmeden önce indirilir (surefire'ın junit4 sağlayıcısı dahil).
mvn -B -q test -Dtest=Host -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=/dev/null
exec unshare -n bash -c '
  ip link set lo up
  ip link add cid0 type veth peer name cid1
  ip addr add 10.77.0.1/24 dev cid0 && ip addr add 10.77.0.2/24 dev cid1
  ip link set cid0 up && ip link set cid1 up
  mvn -B -o test'
