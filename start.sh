#!/usr/bin/env bash
# The start: runs the media host stand-in (stubs/media_host.py) and the app under Robolectric, its host here.
# Prints the texts of the launcher, or of the screen named by $1 (e.g. Audio338448), and writes target/screen.png.
set -eu
cd "$(dirname "$0")"
python3 stubs/media_host.py & host=$!
trap 'kill $host' EXIT
sleep 1
mvn -q test -Dtest='AppStart#start' -Dscreen="${1:-}" -Dsurefire.failIfNoSpecifiedTests=false
