#!/usr/bin/env bash
# Starts the program: the server stand-in on 127.0.0.1, then MicroEmulator with the MIDlet.
# The camera stand-in jar goes before the emulator's jar, and the phone announces its camera.
# PORT (default 8977, the .jad's Servers entry), PHONE_HOME (the phone's files and RMS; default
# $HOME) and DISPLAY may be set; without an X display Xvfb :99 is started.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8977}
M2=${M2:-$HOME/.m2/repository}
ME=$M2/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
J75=$M2/org/microemu/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar
# A second phone reuses the build and the server that already listens on the port.
if ! (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then
  mvn -q -B package -DskipTests
  mkdir -p target/server
  javac --release 8 -d target/server $(find stubs/server/src -name '*.java')
  java -cp target/server stubserver.Server "$PORT" stubs/server/accounts.txt &
  SERVER=$!
  trap 'kill $SERVER 2>/dev/null' EXIT
  sleep 1
fi
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 -screen 0 1024x768x24 -nolisten tcp & sleep 1
  export DISPLAY=:99
fi
sed "s/^Servers:.*/Servers: 127.0.0.1:$PORT/" target/ItMobile.jad > target/run.jad
java -Duser.home="${PHONE_HOME:-$HOME}" -Dsupports.video.capture=true -Dvideo.snapshot.encodings=encoding=png \
  -cp "target/ItMobile-camera.jar:$ME:$J75" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem \
  --appclasspath target/ItMobile.jar --propertiesjad target/run.jad ini.gui.ItMobile
