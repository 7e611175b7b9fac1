#!/bin/sh
# Stand-in for the app's MQTT broker: Debian's mosquitto on the loopback address, with TLS from the
# project's certificate (broker.crt/broker.key; the app trusts it through res/raw/x18p_gamepad_truststore).
# Usage: sh stubs/mosquitto/start.sh PORT [LOGFILE]   (runs in the foreground; stop it with a signal)
set -e
D=$(cd "$(dirname "$0")" && pwd)
PORT=${1:-8883}
C=$(mktemp -d)/mosquitto.conf
DEST=stdout; [ -n "$2" ] && DEST="file $2"
cat > "$C" <<CONF
listener $PORT 127.0.0.1
user $(id -un)
certfile $D/broker.crt
keyfile $D/broker.key
allow_anonymous true
persistence false
log_type all
log_timestamp false
log_dest $DEST
CONF
# Debian installs it in /usr/sbin, which a user's PATH may lack.
exec "$(command -v mosquitto || echo /usr/sbin/mosquitto)" -c "$C"
