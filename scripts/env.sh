# Sourced by the scripts: a JDK >= 21, and the throwaway PostgreSQL on the configured port.
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
PGPORT="${PGPORT:-55432}"
DB_NAME="${CYBERIX_DB:-cyberix}"

java_major() { "$1" -version 2>&1 | sed -n 's/.*version "\([0-9]*\).*/\1/p' | head -1; }
if [ -z "${JAVA_HOME:-}" ] || [ "$(java_major "$JAVA_HOME/bin/java")" -lt 21 ]; then
  if [ "$(java_major java)" -lt 21 ]; then
    for j in /usr/lib/jvm/*; do
      if [ -x "$j/bin/javac" ] && [ "$(java_major "$j/bin/java")" -ge 21 ] 2>/dev/null; then export JAVA_HOME="$j"; break; fi
    done
  fi
fi
[ -n "${JAVA_HOME:-}" ] && export PATH="$JAVA_HOME/bin:$PATH"

# Debian's gpg decrypts the card-payment files
[ -x /usr/bin/gpg ] || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq gnupg >/dev/null; }

pg_bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1; }
if ! pg_isready -q -h localhost -p "$PGPORT" 2>/dev/null; then
  if [ -z "$(pg_bin)" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  fi
  PGBIN="$(pg_bin)"
  PGDATA="${PGDATA_DIR:-/tmp/cyberix-pg}"
  if [ ! -f "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA" && chown postgres "$PGDATA"
    runuser -u postgres -- "$PGBIN/initdb" -D "$PGDATA" -U postgres -A trust >/dev/null
  fi
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" -o "-p $PGPORT -k /tmp -c listen_addresses=localhost" -l "$PGDATA/log" -w start >/dev/null
fi
if ! psql -h localhost -p "$PGPORT" -U postgres -tAc "select 1 from pg_database where datname='$DB_NAME'" | grep -q 1; then
  psql -h localhost -p "$PGPORT" -U postgres -qc "create database $DB_NAME"
fi
export MAVEN_OPTS="${MAVEN_OPTS:-} -Ddb.url=jdbc:postgresql://localhost:$PGPORT/$DB_NAME"
DB_URL="jdbc:postgresql://localhost:$PGPORT/$DB_NAME"
