#!/bin/bash
# Starts the app under Robolectric with the stand-ins of stubs/ (see README):
#   bash tools/start.sh [SECONDS] ["TEXT;TEXT" to click in order] [PNG path]
set -e
cd "$(dirname "$0")/.."
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.seconds="${1:-10}" -Dstart.clicks="${2:-}" -Dstart.png="$(realpath -m "${3:-target/screen.png}")" \
  | sed -n '/^\[INFO\] Running com.ixtevo.fx.AppStart/,/^\[INFO\] Tests run/p'
