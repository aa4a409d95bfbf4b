#!/bin/sh
# Stand-in for the tun2socks executable: prints its arguments and runs until it is stopped.
echo "tun2socks $*"
exec sleep 2147483647
