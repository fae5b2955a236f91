@echo off
rem The java that init.cmd puts first for the server's start scripts. It restores the real
rem JAVA_HOME and PATH and starts the daemon, which starts the server's JVM with these arguments.
set "JAVA_HOME=%LR_JAVA_HOME%"
set "PATH=%LR_PATH%"
set JAVA=java
if defined JAVA_HOME set "JAVA=%JAVA_HOME%\bin\java"
"%JAVA%" %LR_DAEMON_OPTS% -jar "%LR_AGENT_HOME%\lib\lr-daemon.jar" %*
