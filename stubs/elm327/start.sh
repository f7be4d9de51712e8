#!/bin/sh
# Puts the ELM327 stand-in (Elm327.java beside this script) on a pseudo-terminal that jssc lists
# as a serial port. Options go to the stand-in, e.g. ./start.sh --hold coolant=118 --dtc P0301@60
# PORT=/dev/ttyUSB7 by default (creating it needs root); any other path works for the program's
# own SerialConnector, but only /dev/ttyUSB<n>-style names appear in the port list.
dir=$(cd "$(dirname "$0")" && pwd)
exec socat pty,link="${PORT:-/dev/ttyUSB7}",raw,echo=0 EXEC:"java $dir/Elm327.java $*"
