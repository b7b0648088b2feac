#!/bin/bash
# Sets up (up) or takes down (down) the stand-in LAN printer, or runs a command with it up (run): a network namespace of this machine's
# own, joined to the host by a veth pair, with stubs/printer/StandInPrinter.java running inside.
# Settings (environment): PRINTER_NET (first three octets, default 10.77.0), PRINTER_NS (namespace
# name), PRINTER_DIR (record, log and pid files; default /tmp/standin-printer).
set -e
NET=${PRINTER_NET:-10.77.0}
NS=${PRINTER_NS:-standin}
DIR=${PRINTER_DIR:-/tmp/standin-printer}
cd "$(dirname "$0")/.."
case "$1" in
up)
    "$0" down 2>/dev/null || true
    mkdir -p "$DIR"
    : > "$DIR/printed.bin"
    ip netns add "$NS"
    ip link add "$NS-h" type veth peer name "$NS-p"
    ip link set "$NS-p" netns "$NS"
    ip addr add "$NET.1/24" dev "$NS-h"
    ip link set "$NS-h" up
    ip netns exec "$NS" ip addr add "$NET.2/24" dev "$NS-p"
    ip netns exec "$NS" ip link set "$NS-p" up
    ip netns exec "$NS" ip link set lo up
    shift
    ip netns exec "$NS" java stubs/printer/StandInPrinter.java --ip "$NET.2" --record "$DIR/printed.bin" \
        --control 9200 --devicePort 9102 "$@" > "$DIR/printer.log" 2>&1 &
    echo $! > "$DIR/pid"
    for _ in $(seq 100); do grep -q ready "$DIR/printer.log" && break; sleep 0.1; done
    grep -q ready "$DIR/printer.log" || { cat "$DIR/printer.log"; exit 1; }
    echo "stand-in printer at $NET.2 (control port 9200, device data port 9102, record $DIR/printed.bin)"
    ;;
run)
    shift
    "$0" up
    trap '"$0" down' EXIT
    PRINTER_ADDRESS="$NET.2" PRINTER_CONTROL_PORT=9200 PRINTER_DEVICE_PORT=9102 PRINTER_RECORD="$DIR/printed.bin" "$@"
    ;;
down)
    [ -f "$DIR/pid" ] && kill "$(cat "$DIR/pid")" 2>/dev/null || true
    rm -f "$DIR/pid"
    ip link del "$NS-h" 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
    ;;
*)
    echo "usage: $0 up [printer options] | down | run COMMAND..." >&2
    exit 2
    ;;
esac
