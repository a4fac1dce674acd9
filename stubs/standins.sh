#!/bin/bash
# Stand-ins for the example web application (mvn jetty:run), run from the project root:
#   bash stubs/standins.sh start   starts the client's print agent (socat on 127.0.0.1:5226,
#                                  replying with stubs/printers.txt), the printer's web server
#                                  (python3 on 127.0.0.1:8081, serving stubs/ews) and its SNMP
#                                  agent (snmpd with stubs/snmpd.conf on udp 127.0.0.1:161, unless
#                                  something already holds that port)
#   bash stubs/standins.sh stop [agent|ews|snmpd ...]
#                                  stops exactly the ones that start started (or only those named,
#                                  e.g. `stop agent` to see the page with no print agent)
# Their pids and logs are kept in target/standins.
cd "$(dirname "$0")/.." || exit 1
ROOT=$(pwd)
RUN=$ROOT/target/standins

udp161_taken() {
    python3 -c 'import socket,sys
s=socket.socket(socket.AF_INET,socket.SOCK_DGRAM)
try: s.bind(("127.0.0.1",161))
except OSError: sys.exit(0)
sys.exit(1)'
}

tcp_taken() {
    python3 -c 'import socket,sys
s=socket.socket()
sys.exit(0 if s.connect_ex(("127.0.0.1",int(sys.argv[1])))==0 else 1)' "$1"
}

# start NAME PORT COMMAND...: starts a stand-in in the background and records its pid
start_one() {
    local name=$1 port=$2; shift 2
    if [ -f "$RUN/$name.pid" ] && kill -0 "$(cat "$RUN/$name.pid")" 2>/dev/null; then
        echo "$name: already running (pid $(cat "$RUN/$name.pid"))"; return
    fi
    if tcp_taken "$port"; then
        echo "$name: port $port is taken by another program, not started"; return
    fi
    "$@" > "$RUN/$name.log" 2>&1 &
    echo $! > "$RUN/$name.pid"
    echo "$name: started (pid $!, log $RUN/$name.log)"
}

case "$1" in
start)
    mkdir -p "$RUN"
    start_one agent 5226 socat TCP-LISTEN:5226,bind=127.0.0.1,reuseaddr,fork SYSTEM:"read request; cat $ROOT/stubs/printers.txt"
    start_one ews 8081 python3 -m http.server 8081 --bind 127.0.0.1 --directory "$ROOT/stubs/ews"
    if [ -f "$RUN/snmpd.pid" ] && kill -0 "$(cat "$RUN/snmpd.pid")" 2>/dev/null; then
        echo "snmpd: already running (pid $(cat "$RUN/snmpd.pid"))"
    elif udp161_taken; then
        echo "snmpd: udp 127.0.0.1:161 is already held by an agent, using that one"
    else
        snmpd -f -C -c "$ROOT/stubs/snmpd.conf" -Lf "$RUN/snmpd.log" > /dev/null 2>&1 &
        echo $! > "$RUN/snmpd.pid"
        echo "snmpd: started (pid $!, log $RUN/snmpd.log)"
    fi
    sleep 1
    ;;
stop)
    shift
    names=${*:-agent ews snmpd}
    for name in $names; do
        if [ -f "$RUN/$name.pid" ]; then
            pid=$(cat "$RUN/$name.pid")
            kill "$pid" 2>/dev/null && echo "$name: stopped (pid $pid)"
            rm -f "$RUN/$name.pid"
        fi
    done
    ;;
*)
    echo "usage: bash stubs/standins.sh start|stop" >&2
    exit 2
    ;;
esac
