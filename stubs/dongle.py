#!/usr/bin/env python3
"""Stand-in for the dongle's bootloader, which these machines lack: a pseudo-terminal linked into /dev
that speaks the bootloader's side of what jbload sends, so the real program runs against it.

Usage: dongle.py [--no-bootloader] LINK IMAGE
LINK is the /dev path to link the terminal to (a name PureJavaComm lists, such as /dev/ttySdongle);
BOOT_GO writes the flash, 256 pages of 64 bytes, to IMAGE and ends. --no-bootloader answers nothing.
"""
import os, pty, signal, sys, time, tty

BOOT_OK, BOOT_ERR = 0xD0, 0xD1
BOOT_HEAD, BOOT_WRITE, BOOT_GO, BOOT_VERSION = 0xD5, 0xD7, 0xD9, 0xDA
INIT_PAGE, PAGES, BLOCK_BYTES = 24, 256, 64
IDENTITY = bytes([ord("Z"), 3, 7])

args = sys.argv[1:]
silent = "--no-bootloader" in args
link, image = [a for a in args if a != "--no-bootloader"]
master, slave = pty.openpty()
tty.setraw(slave)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))


def read(count):
	data = b""
	while len(data) < count:
		data += os.read(master, count - len(data))
	return data


flash = bytearray(b"\xff" * PAGES * BLOCK_BYTES)
try:
	while True:
		command = read(1)[0]
		if silent:
			continue
		if command == BOOT_HEAD:
			time.sleep(0.02)  # a USB serial adapter's latency
			os.write(master, bytes([BOOT_ERR]))
		elif command == BOOT_VERSION:
			os.write(master, IDENTITY)
		elif command == BOOT_WRITE:
			packet = read(1 + BLOCK_BYTES + 1)
			page, data, checksum = packet[0], packet[1:-1], packet[-1]
			ok = page >= INIT_PAGE and sum(data) & 0xFF == checksum
			if ok:
				flash[page * BLOCK_BYTES:(page + 1) * BLOCK_BYTES] = data
			os.write(master, bytes([BOOT_OK if ok else BOOT_ERR]))
		elif command == BOOT_GO:
			with open(image, "wb") as out:
				out.write(flash)
			break
finally:
	os.remove(link)
