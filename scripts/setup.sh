#!/usr/bin/env bash
# One-time machine setup (root, Debian 12): Debian's aapt (Android 10) and the API 29
# framework-res.apk it links against. JDK 17 and Maven 3.8 are expected on the machine.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
aapt version
