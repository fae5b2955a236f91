#!/bin/sh
# Runs a server's start command with the agent: run.sh <command> [arguments]
LIVEREBEL=true
export LIVEREBEL
. "`dirname "$0"`/init.sh"
exec "$@"
