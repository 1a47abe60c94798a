#!/bin/bash
# Starts AstraChat's test XMPP server (Debian's ejabberd, bound to 127.0.0.1) and registers the test accounts
# alice, bob, ... zoe (see the list below) @localhost with the password "secret". Installs ejabberd when it is missing.
#   scripts/xmpp-server.sh         start (or leave running) and register
#   scripts/xmpp-server.sh stop    stop it
set -e
here="$(cd "$(dirname "$0")" && pwd)"
dir=/var/lib/ejabberd/astrachat
export ERL_EPMD_ADDRESS=127.0.0.1
ctl() { ejabberdctl --ctl-config "$dir/ejabberdctl.cfg" "$@"; }
if [ "$1" = stop ]; then ctl stop >/dev/null 2>&1 || true; exit 0; fi
if ! command -v ejabberdctl >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq ejabberd openssl
fi
mkdir -p "$dir/upload"
if [ ! -f "$dir/server.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" >/dev/null 2>&1
  cat "$dir/key.pem" "$dir/cert.pem" > "$dir/server.pem"
fi
sed -e "s#@DIR@#$dir#g" -e "s#@HOST@#localhost#g" "$here/ejabberd.yml" > "$dir/ejabberd.yml"
printf 'ERL_OPTIONS=\"-env ERL_CRASH_DUMP_BYTES 0 -kernel inet_dist_use_interface {127,0,0,1}\"\nERL_EPMD_ADDRESS=127.0.0.1\nEJABBERD_PID_PATH=/run/ejabberd/ejabberd.pid\nEJABBERD_CONFIG_PATH=%s/ejabberd.yml\n' "$dir" > "$dir/ejabberdctl.cfg"
chown -R ejabberd:ejabberd "$dir"
chmod 600 "$dir/server.pem" "$dir/key.pem"
if ! ctl status >/dev/null 2>&1; then
  ctl start
fi
ctl started
users="alice ann ben bob carol dave erin frank gina grace heidi ivan judy mallory niaj olivia peggy quinn rhea rupert sam sybil tess trent victor walter xavier yvonne zoe"
for user in $users; do
  ctl register "$user" localhost secret >/dev/null 2>&1 || true
done
# each run starts from the rosters below (the fixtures): the items and pending requests that earlier runs left go
ctl process_rosteritems list any any "$(echo $users | sed 's/\([^ ]*\)/\1@localhost/g; s/ /:/g')" any | grep "$(printf '\t')" |
  while read -r user contact; do
    ctl delete_rosteritem "${user%@*}" localhost "${contact%@*}" "${contact#*@}" >/dev/null 2>&1 || true
  done
# each run starts without the archives and offline messages that earlier runs left (the chats' history sync reads them)
ctl delete_old_mam_messages all 0 >/dev/null 2>&1 || true
ctl delete_old_messages 0 >/dev/null 2>&1 || true
# ContactCardTest starts from grace being frank's contact "Grace T7" on the server
ctl add_rosteritem frank localhost grace localhost "Grace T7" "" none >/dev/null 2>&1 || true
# FileTransferTest starts from victor and walter seeing each other's presence
ctl add_rosteritem victor localhost walter localhost walter "" both >/dev/null 2>&1 || true
ctl add_rosteritem walter localhost victor localhost victor "" both >/dev/null 2>&1 || true
echo "ejabberd is up on 127.0.0.1:5222 (domain localhost; test accounts alice to zoe, password secret)"
