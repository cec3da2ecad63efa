#!/usr/bin/env bash
# STAND-IN for the charging robot (a device, not rebuilt here). It connects to the MQTT broker as
# the robot uid(s) given on its command line, reports itself online, and answers each command on
# <command topic base>/<uid> with an acknowledgement on <status topic base>/<uid>:
#   {"command_ack": <ack value of the command>, "task_id": <task_id of the command>, "success": true,
#    "message": "...", "energy_kwh": ..., "duration_s": ...}   (energy and duration for STOP_CHARGE)
# Energy is computed from the time between START_CHARGE and STOP_CHARGE at POWER_KW kilowatts.
# Each answer comes DELAY seconds after its command, standing for the robot's travel and work.
# Usage: stubs/robot.sh ROBOT_UID [ROBOT_UID...]   (needs mosquitto-clients and jq)
# Settings: MQTT_HOST, MQTT_PORT, COMMAND_TOPIC_BASE, STATUS_TOPIC_BASE, DELAY, POWER_KW.
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 ROBOT_UID [ROBOT_UID...]" >&2; exit 2; }
host=${MQTT_HOST:-localhost}
port=${MQTT_PORT:-1883}
command_base=${COMMAND_TOPIC_BASE:-dorlatix/robot/command}
status_base=${STATUS_TOPIC_BASE:-dorlatix/robot/status}
delay=${DELAY:-2}
power_kw=${POWER_KW:-7}

publish() { mosquitto_pub -h "$host" -p "$port" -q 1 -t "$status_base/$1" -m "$2"; }

topics=()
for uid in "$@"; do
    topics+=(-t "$command_base/$uid")
    publish "$uid" '{"actual_robot_status":"IDLE","battery_level":100,"location":"dock"}'
done

declare -A charge_start
mosquitto_sub -h "$host" -p "$port" -q 1 -v "${topics[@]}" | while read -r topic payload; do
    uid=${topic##*/}
    command=$(jq -r '.command // empty' <<<"$payload")
    task_id=$(jq -r '.task_id // empty' <<<"$payload")
    extra=""
    case "$command" in
        MOVE|MOVE_TO_SPOT)
            ack="移动到指定点"; message="arrived at $(jq -r '.target_spot_uid // ""' <<<"$payload")" ;;
        START_CHARGE)
            ack="开始充电"; message="charging"; charge_start[$uid]=$(date +%s) ;;
        STOP_CHARGE)
            ack="停止充电"; message="charging stopped"
            now=$(date +%s); duration=$(( now - ${charge_start[$uid]:-$now} ))
            energy=$(awk -v d="$duration" -v p="$power_kw" 'BEGIN { printf "%.3f", d * p / 3600 }')
            extra=", \"energy_kwh\": $energy, \"duration_s\": $duration" ;;
        *)
            echo "robot $uid: ignoring command: $payload" >&2; continue ;;
    esac
    echo "robot $uid: $command (task $task_id)" >&2
    sleep "$delay"
    publish "$uid" "{\"command_ack\": \"$ack\", \"task_id\": $task_id, \"success\": true, \"message\": \"$message\"$extra}"
done
