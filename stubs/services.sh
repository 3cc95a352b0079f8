#!/usr/bin/env bash
# Stand-in services for Back end, on this machine's loopback: PostgreSQL (the database that
# DoMain reads) and vsftpd (the stand-in for the mis and erp FTP servers). Installs both from
# Debian's packages if missing, then creates what src/main/resources/config.properties names:
# the role, database and schema, the FTP account and its mis and erp folders. Run as root;
# running it again does no harm.
set -e
cd "$(dirname "$0")/.."
conf=src/main/resources/config.properties
prop() { sed -n "s/^$1=//p" "$conf"; }

missing=
for package in postgresql vsftpd; do
    dpkg -s $package >/dev/null 2>&1 || missing="$missing $package"
done
if [ -n "$missing" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

service postgresql start
user=$(prop username)
password=$(prop password)
url=$(prop url)
database=${url##*/}
runuser -u postgres -- psql -q -v user="$user" -v password="$password" -v database="$database" <<'SQL'
select format('create role %I login password %L', :'user', :'password')
    where not exists (select from pg_roles where rolname = :'user') \gexec
select format('create database %I owner %I', :'database', :'user')
    where not exists (select from pg_database where datname = :'database') \gexec
SQL
PGPASSWORD="$password" psql -q -h localhost -U "$user" -d "$database" -f src/main/resources/schema.sql

for type in mis erp; do
    ftpuser=$(prop $type.ftpusername)
    id "$ftpuser" >/dev/null 2>&1 || useradd -m -s /bin/bash "$ftpuser"
    echo "$ftpuser:$(prop $type.ftppassword)" | chpasswd
    install -d -o "$ftpuser" "$(prop $type.path)"
done
mkdir -p /var/run/vsftpd/empty
# ascii_upload_enable: in ASCII mode vsftpd rewrites CRLF line ends, as many FTP servers do.
cat > /etc/vsftpd-backend.conf <<CONF
listen=YES
listen_address=$(prop mis.ftpurl)
listen_port=$(prop mis.port)
background=YES
anonymous_enable=NO
local_enable=YES
write_enable=YES
pam_service_name=vsftpd
secure_chroot_dir=/var/run/vsftpd/empty
seccomp_sandbox=NO
isolate=NO
isolate_network=NO
ascii_upload_enable=YES
CONF
pgrep -f vsftpd-backend.conf >/dev/null || /usr/sbin/vsftpd /etc/vsftpd-backend.conf
