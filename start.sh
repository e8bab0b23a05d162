#!/usr/bin/env bash
# Starts the program: the server stand-in on 127.0.0.1, then MicroEmulator with the MIDlet.
# The camera stand-in jar goes before the emulator's jar, and the phone announces its camera.
# PORT (default 8977, the .jad's Servers entry) and DISPLAY may be set; without an X display Xvfb :99 is started.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8977}
M2=${M2:-$HOME/.m2/repository}
ME=$M2/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
J75=$M2/org/microemu/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar
mvn -q -B package -DskipTests
if ! unzip -l target/ItMobile.jar | grep -q 'ini/gui/ItMobile.class'; then
  echo "ItMobile is not in the build yet (pom.xml still excludes it): nothing to start." >&2
  exit 1
fi
mkdir -p target/server
javac --release 8 -d target/server $(find stubs/server/src -name '*.java')
java -cp target/server stubserver.Server "$PORT" stubs/server/accounts.txt &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 -screen 0 1024x768x24 -nolisten tcp & sleep 1
  export DISPLAY=:99
fi
sed "s/^Servers:.*/Servers: 127.0.0.1:$PORT/" target/ItMobile.jad > target/run.jad
java -Dsupports.video.capture=true -Dvideo.snapshot.encodings=encoding=png \
  -cp "target/ItMobile-camera.jar:$ME:$J75" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem \
  --appclasspath target/ItMobile.jar --propertiesjad target/run.jad ini.gui.ItMobile
