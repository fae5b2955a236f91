@echo off
rem Runs a server's start command with the agent: run.cmd <command> [arguments]
set LIVEREBEL=true
call "%~dp0init.cmd"
%*
