#!/usr/bin/env bash
# Starts the BDII (Debian's bdii package) on 127.0.0.1:2170 with the sample GLUE 1.3 data.
# Installs bdii when it is missing; leaves a BDII that already answers running and only loads the data.
set -e
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -x /usr/share/bdii/bdii-slapd-start ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq bdii ldap-utils
fi
if ! ldapsearch -x -H ldap://127.0.0.1:2170 -b o=grid -s base >/dev/null 2>&1; then
  SLAPD_HOST=127.0.0.1 setsid /usr/share/bdii/bdii-slapd-start </dev/null >/tmp/bdii-slapd.log 2>&1 &
  for i in $(seq 1 60); do
    ldapsearch -x -H ldap://127.0.0.1:2170 -b o=grid -s base >/dev/null 2>&1 && break
    sleep 1
  done
fi
pw=$(grep '^rootpw' /etc/bdii/bdii-slapd.conf | head -1 | awk '{print $2}')
# -c: entries already there are passed over.
ldapadd -c -x -H ldap://127.0.0.1:2170 -D o=grid -w "$pw" -f "$here/resources/glue-sample.ldif" >/dev/null 2>&1 || true
ldapsearch -x -LLL -H ldap://127.0.0.1:2170 -b o=grid '(objectClass=GlueCE)' dn | grep -q '^dn:'
