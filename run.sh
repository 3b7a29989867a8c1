#!/bin/bash
# Starts the SMS-config and ranking stand-ins on 127.0.0.1, then the game in a MicroEmulator window
# (or without one: ./run.sh headless). The stand-ins stop with the game.
cd "$(dirname "$0")"
mvn -q compile || exit 1
java -cp target/classes smsserver.SmsConfigServer &
SMS=$!
java -cp target/classes rankserver.RankServer &
RANK=$!
trap 'kill $SMS $RANK 2>/dev/null' EXIT INT TERM
if [ "$1" = headless ]; then
	mvn -q exec:exec -Dmain=org.microemu.app.Headless
else
	mvn -q exec:exec
fi
