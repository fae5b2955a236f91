# Sourced by run.sh and by the server's own start scripts. When LIVEREBEL is true, the server's
# java becomes the wrapper in java/bin, which starts lib/lr-daemon.jar with the server's arguments.
# The installer fills in LR_AGENT_HOME, and LR_NO_PATH where the server's launcher starts the
# daemon itself.
LR_AGENT_HOME=
LR_NO_PATH=
export LR_AGENT_HOME
if [ "$LIVEREBEL" = "true" ]; then
  LR_DAEMON_OPTS=`tr '\n' ' ' < "$LR_AGENT_HOME/conf/lr-daemon.options"`
  export LIVEREBEL LR_DAEMON_OPTS
  if [ "$LR_NO_PATH" != "true" ] && [ "$JAVA_HOME" != "$LR_AGENT_HOME/java" ]; then
    LR_JAVA_HOME=$JAVA_HOME
    JAVA_HOME=$LR_AGENT_HOME/java
    export LR_JAVA_HOME JAVA_HOME
    if [ -z "$LR_PATH" ]; then
      LR_PATH=$PATH
      PATH=$LR_AGENT_HOME/java/bin:$PATH
      export LR_PATH PATH
    fi
  fi
fi
