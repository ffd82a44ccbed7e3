#!/usr/bin/env bash
# Boot the app under Robolectric (Application from the manifest + launcher activity) and
# write target/launch/screen.png and target/launch/views.txt.
#   scripts/launch.sh                      # launcher activity
#   scripts/launch.sh com.example.Foo      # another activity
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -q -Plaunch test ${1:+-Dlaunch.activity=$1}
