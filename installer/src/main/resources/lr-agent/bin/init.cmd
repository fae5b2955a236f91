rem Called by run.cmd and by the server's own start scripts. When LIVEREBEL is true, the server's
rem java becomes the wrapper in java\bin, which starts lib\lr-daemon.jar with the server's arguments.
set "LR_AGENT_HOME=%~dp0.."
if not "%LIVEREBEL%" == "true" goto :eof
set LR_DAEMON_OPTS=
for /f "usebackq delims=" %%o in ("%LR_AGENT_HOME%\conf\lr-daemon.options") do call set "LR_DAEMON_OPTS=%%LR_DAEMON_OPTS%% %%o"
if "%JAVA_HOME%" == "%LR_AGENT_HOME%\java" goto :eof
set "LR_JAVA_HOME=%JAVA_HOME%"
set "JAVA_HOME=%LR_AGENT_HOME%\java"
if defined LR_PATH goto :eof
set "LR_PATH=%PATH%"
set "PATH=%LR_AGENT_HOME%\java\bin;%PATH%"
