#!/usr/bin/env bash
# Builds PineappleBot into the Robocode home under target/robocode and runs a battle there with
# Robocode's own launcher. Usage: ./battle.sh [battle file] [Robocode options, default -nodisplay]
set -euo pipefail
cd "$(dirname "$0")"
battle=$(realpath "${1:-battles/pineapple.battle}")
shift $(( $# > 0 ? 1 : 0 ))
mvn -q -DskipTests package
cd target/robocode
exec java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED -Xmx512M -cp "libs/*" \
  robocode.Robocode -battle "$battle" "${@:--nodisplay}"
