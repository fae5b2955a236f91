#!/bin/sh
# Enables or disables the agent for this server: admin.sh enable | disable
ENABLE="`dirname "$0"`/../conf/enable"
case "$1" in
  enable) touch "$ENABLE" ;;
  disable) rm -f "$ENABLE" ;;
  *) echo "Usage: $0 [enable | disable]"; exit 1 ;;
esac
