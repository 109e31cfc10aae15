#!/usr/bin/env bash
# Stand-in for the target device and its mail server, both on this machine, from Debian's packages
# (apt-get install -y python3-pyftpdlib python3-aiosmtpd):
#  - the device: an FTP server on 127.0.0.1:21, user root and the password written in ui.PanelMain,
#    serving DIR (the argument, or a new temporary folder) which holds data/email/;
#  - the SMTP server of the Config tab on 127.0.0.1:2525, printing each mail it receives.
# Runs until stopped: Ctrl-C ends both.
set -eu
dir=${1:-$(mktemp -d)}
mkdir -p "$dir/data/email"
echo "device files in $dir/data/email"
/usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:2525 &
trap 'kill $!' EXIT
/usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 21 -u root -P PASSWORD_PLACEHOLDER -w -d "$dir"
