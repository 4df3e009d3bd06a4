#!/usr/bin/env bash
# Stand-in servers for local runs: starts/stops Debian's murmurd and stubs/profile_server.py on 127.0.0.1.
# Usage: stubs/servers.sh start|stop   (env PROFILE_PORT / MURMUR_PORT fix the ports; run dir <repo>/target/servers/)
set -euo pipefail

STUBS=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
ROOT=$(dirname "$STUBS")
RUN=$ROOT/target/servers
HOST=127.0.0.1
PROPS=$RUN/ports.properties
WAIT_SECONDS=20

die() { echo "servers.sh: $*" >&2; exit 1; }

# alive NAME: the pid in $RUN/NAME.pid is running and is that server
alive() {
    local f=$RUN/$1.pid pid
    [ -f "$f" ] || return 1
    pid=$(cat "$f")
    [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null || return 1
    case "$1" in
        murmur) tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q murmurd ;;
        profile) tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q profile_server.py ;;
    esac
}

listening() { (exec 3<>"/dev/tcp/$HOST/$1") 2>/dev/null; }

stop_one() {
    local f=$RUN/$1.pid pid i
    if alive "$1"; then
        pid=$(cat "$f")
        kill "$pid" 2>/dev/null || true
        for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null || true
        echo "stopped $1 (pid $pid)"
    fi
    rm -f "$f"
}

stop() {
    stop_one profile
    stop_one murmur
    rm -f "$PROPS"
}

# two free loopback ports (the murmur one free for TCP and UDP), not equal to any given port
pick_ports() {
    python3 - "${PROFILE_PORT:-0}" "${MURMUR_PORT:-0}" <<'EOF'
import socket, sys
taken, held = {int(a) for a in sys.argv[1:]}, []
while len(held) < 4:
    t = socket.socket()
    t.bind(("127.0.0.1", 0))
    p = t.getsockname()[1]
    u = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    try:
        u.bind(("127.0.0.1", p))
    except OSError:
        t.close(); u.close(); continue
    if p in taken:
        t.close(); u.close(); continue
    taken.add(p); held += [t, u]
print(held[0].getsockname()[1], held[2].getsockname()[1])
EOF
}

wait_port() { # NAME PORT LOG
    local i
    for i in $(seq $((WAIT_SECONDS * 10))); do
        listening "$2" && return 0
        alive "$1" || break
        sleep 0.1
    done
    echo "servers.sh: $1 did not accept connections on $HOST:$2; last lines of $3:" >&2
    tail -n 20 "$3" >&2 || true
    stop
    exit 1
}

start() {
    if alive murmur && alive profile && [ -f "$PROPS" ]; then
        cat "$PROPS"
        return 0
    fi
    stop >/dev/null
    mkdir -p "$RUN"

    local p picked profile_port murmur_port
    for p in ${PROFILE_PORT:-} ${MURMUR_PORT:-}; do
        [[ "$p" =~ ^[0-9]+$ ]] && [ "$p" -ge 1 ] && [ "$p" -le 65535 ] || die "bad port: $p"
    done
    picked=$(pick_ports) || die "could not pick free ports"
    profile_port=${PROFILE_PORT:-${picked% *}}
    murmur_port=${MURMUR_PORT:-${picked#* }}
    [ "$profile_port" != "$murmur_port" ] || die "PROFILE_PORT and MURMUR_PORT are the same ($profile_port)"
    listening "$profile_port" && die "port $profile_port is already in use"
    listening "$murmur_port" && die "port $murmur_port is already in use"

    # fresh murmur database: murmurd creates schema and server 1 and exits, then seed it
    rm -f "$RUN"/murmur.sqlite*
    sed "s/^port=@PORT@\$/port=$murmur_port/" "$STUBS/murmur.ini.template" > "$RUN/murmur.ini"
    timeout 60 murmurd -ini "$RUN/murmur.ini" -supw superuser > "$RUN/murmur-init.log" 2>&1 \
        || die "murmurd database creation failed, see $RUN/murmur-init.log"
    [ -f "$RUN/murmur.sqlite" ] || die "murmurd made no database, see $RUN/murmur-init.log"
    sqlite3 "$RUN/murmur.sqlite" < "$STUBS/murmur-seed.sql" || die "seeding the murmur database failed"

    cd "$RUN"
    nohup murmurd -fg -ini "$RUN/murmur.ini" < /dev/null > "$RUN/murmur.log" 2>&1 &
    echo $! > "$RUN/murmur.pid"
    nohup python3 "$STUBS/profile_server.py" "$profile_port" "$murmur_port" "$STUBS/users.json" \
        < /dev/null > "$RUN/profile.log" 2>&1 &
    echo $! > "$RUN/profile.pid"

    wait_port murmur "$murmur_port" "$RUN/murmur.log"
    wait_port profile "$profile_port" "$RUN/profile.log"

    printf 'profile.port=%s\nmurmur.port=%s\nhost=%s\n' "$profile_port" "$murmur_port" "$HOST" > "$PROPS"
    cat "$PROPS"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) die "usage: $0 start|stop" ;;
esac
