#!/usr/bin/env bash
# Stand-in support: starts the local PostgreSQL 15 cluster that the stand-in server
# (stubs/server) hands its requests to, and prepares the role velvano (password velvano), the
# database velvano and the settings it uses. Run as root.
set -euo pipefail
if ! command -v pg_ctlcluster >/dev/null || [ ! -d /etc/postgresql/15/main ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 >/dev/null
fi
if ! pg_lsclusters -h | grep -q '^15 *main .* online'; then
    pg_ctlcluster --skip-systemctl-redirect 15 main start
fi
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qAt $*"; }
# XA branches use PostgreSQL's two-phase commit, which is off until this is above 0.
if [ "$(psql_admin "-c 'show max_prepared_transactions'")" = "0" ]; then
    psql_admin "-c 'alter system set max_prepared_transactions = 20'"
    pg_ctlcluster --skip-systemctl-redirect 15 main restart
fi
if [ -z "$(psql_admin "-c \"select 1 from pg_roles where rolname = 'velvano'\"")" ]; then
    psql_admin "-c \"create role velvano login password 'velvano'\""
fi
if [ -z "$(psql_admin "-c \"select 1 from pg_database where datname = 'velvano'\"")" ]; then
    psql_admin "-c \"create database velvano owner velvano\""
fi
