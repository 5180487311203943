#!/usr/bin/env python3
"""Stand-in for a receipt printer, for trying and testing the library without the device.

  python3 stubs/printer.py tcp [PORT]   listens on 127.0.0.1 (port 6001 by default), one connection after another
  python3 stubs/printer.py serial       opens a pseudo-terminal in raw mode and prints its path first

It prints what it receives as it arrives (printable text as is, other bytes as [XX] in hex),
answers the status request 10 04 02 with its status byte (--status, default 0x12) and the name
request 1D 49 43 with its name (--name), and runs until it is stopped.
"""
import argparse
import os
import socket
import sys
import tty

STATUS_REQUEST = b"\x10\x04\x02"
NAME_REQUEST = b"\x1d\x49\x43"


def show(data):
    text = "".join(chr(b) if 32 <= b < 127 or b == 10 else "[%02X]" % b for b in data)
    sys.stdout.write(text)
    sys.stdout.flush()


def serve(read, write, status, name):
    """Serves one connection until it ends; requests may arrive split across reads."""
    last = b""
    while True:
        data = read()
        if not data:
            return
        show(data)
        for byte in data:
            last = (last + bytes([byte]))[-3:]
            if last == STATUS_REQUEST:
                write(bytes([status]))
            elif last == NAME_REQUEST:
                write(name)


def main():
    parser = argparse.ArgumentParser(description="Receipt printer stand-in")
    parser.add_argument("mode", choices=["tcp", "serial"])
    parser.add_argument("port", nargs="?", type=int, default=6001)
    parser.add_argument("--status", type=lambda s: int(s, 0), default=0x12)
    parser.add_argument("--name", default="STUB PRINTER")
    args = parser.parse_args()
    name = args.name.encode()

    if args.mode == "serial":
        master, slave = os.openpty()
        tty.setraw(slave)
        print(os.ttyname(slave), flush=True)
        # The slave end stays open here, so the master keeps working while no app holds the port.
        serve(lambda: os.read(master, 4096), lambda b: os.write(master, b), args.status, name)
        return

    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", args.port))
    server.listen(1)
    print("listening on 127.0.0.1:%d" % args.port, flush=True)
    while True:
        conn, _ = server.accept()
        with conn:
            try:
                serve(lambda: conn.recv(4096), conn.sendall, args.status, name)
            except OSError:
                pass
        print("\n[connection closed]", flush=True)


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
