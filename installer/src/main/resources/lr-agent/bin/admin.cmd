@echo off
rem Enables or disables the agent for this server: admin.cmd enable | disable
set "ENABLE=%~dp0..\conf\enable"
if "%1" == "enable" (type nul > "%ENABLE%" & goto :eof)
if "%1" == "disable" (del /q "%ENABLE%" 2>nul & goto :eof)
echo Usage: %~nx0 [enable ^| disable]
exit /b 1
