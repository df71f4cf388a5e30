package net.evretia.jbload;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import purejavacomm.CommPortIdentifier;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;
import purejavacomm.UnsupportedCommOperationException;

public class jbload {
	private static final int INIT_PAGE = 24;
	private static final int BLOCK_BYTES = 64;

	// Responses (replies)
	private static final int BOOT_OK = 0xD0;
	private static final int BOOT_ERR = 0xD1;

	// Commands
	private static final int BOOT_HEAD = 0xD5;
	private static final int BOOT_READ = 0xD6;
	private static final int BOOT_WRITE = 0xD7;
	private static final int BOOT_VERIFY = 0xD8;
	private static final int BOOT_GO = 0xD9;
	private static final int BOOT_VERSION = 0xDA;
	
	private static final String VERSION = "1.1";
	static Enumeration portList;
	static SerialPort serialPort;
	static OutputStream serialOut;
	static InputStream serialIn;

	static byte[] buf = new byte[100];
	String serial;

	CommPortIdentifier findSerialPort(String serial) {
		CommPortIdentifier portId;
		System.out.print("Searching for " + serial);

		// Ports are re-enumerated on each of the ten passes, one second apart, so a device that
		// appears late is still found.
		for (int i = 0; i < 10; i++) {
			System.out.print(".");

			portList = CommPortIdentifier.getPortIdentifiers();

			while (portList.hasMoreElements()) {
				portId = (CommPortIdentifier) portList.nextElement();

				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					if (portId.getName().equals(serial)) {
						System.out.println();
						return portId;
					}
				}
			}

			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (Exception e) {

			}
		}
		System.out.println();
		return null;
	}

	public static void main(String[] args) {
		new jbload(args);
	}

	public jbload(String[] args) {
		System.out.println("jbload v1.2 - (C) Pat Example");
		String firmware;

		if (args.length != 2) {
			System.out.println("Usage: jbload <serial> <firmware>");
			System.exit(-1);
		}

		// Chop path off of serial incase we are on Linux or OS X
		if (args[0].lastIndexOf('/') > -1) {
			this.serial = args[0].substring(args[0].lastIndexOf('/') + 1);
		} else {
			this.serial = args[0];
		}

		// A lowercase name such as "com3" becomes "COM3" to match the port names listed on
		// Windows.
		if (this.serial.toUpperCase().startsWith("COM")) {
			this.serial = this.serial.toUpperCase();
		}

		firmware = args[1];

		CommPortIdentifier portId = findSerialPort(this.serial);

		if (portId == null) {
			System.out.println("Error: Serial port not found.");
			System.exit(-1);
		}

		System.out.println("Found: " + this.serial);

		try {
			serialPort = (SerialPort) portId.open("jbload", 2);
		} catch (PortInUseException e) {
			System.out
					.println("Port already in use. Please close terminal application before using jbload.");
			System.exit(-1);
		}

		try {
			serialOut = serialPort.getOutputStream();
			serialIn = serialPort.getInputStream();
		} catch (IOException e) {
			System.out.println("Unable to open serial port: " + this.serial);
			System.exit(-1);
		}

		try {
			serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		} catch (UnsupportedCommOperationException e) {

		}

		try {
			System.out
					.println("Hold reset button on dongle _now_ to enter upgrade mode");
			/*
			 * send the return key to get rid of the garbage that might be in
			 * the receive buffer
			 */
			serialOut.write('\n');

			if (serialIn.available() > 0) {
				serialIn.read(buf);
			}

			/* Wait for the bootloader message. */
			System.out.print("Waiting for bootloader");

			// Up to ten probes are sent one second apart before giving up.
			for (int x = 0; x < 10; x++) {
				// Send the BOOT_HEAD command to see if the bootloader is running
				serialOut.write(BOOT_HEAD);

				System.out.print(".");

				if (serialIn.available() > 0) {
					serialIn.read(buf);
				}

				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (Exception e) {

				}

				// buf is refreshed only when bytes were waiting, so this checks whatever byte was
				// last received, possibly from an earlier round.
				int response = buf[0];
				
				// Did this trigger an error byte back from the bootloader?
				if((response & 0xff) == BOOT_ERR){
					// Yes, we entered bootloader
					System.out.println("");
					System.out.println("Entered bootloader!");

					// A later probe's error reply may still be waiting; drop it before the version.
					serialIn.skip(serialIn.available());
					serialOut.write(BOOT_VERSION);
					// The version reply is printed as a letter followed by two signed numbers.
					new DataInputStream(serialIn).readFully(buf, 0, 3);
					System.out.println("Device: " + (char) buf[0] + "-" + buf[1]
							+ "-v" + buf[2]);

					System.out.println("Flashing. Please wait");

					byte[] data = null;

					try {
						data = Files.readAllBytes(Paths.get(firmware));
					} catch (Exception e) {
						System.out.println("Unable to open file: " + firmware);
						System.exit(-1);
					}

					// A last partial block is padded with 0xFF, as erased flash reads.
					int length = data.length;
					data = Arrays.copyOf(data, (length + BLOCK_BYTES - 1) / BLOCK_BYTES * BLOCK_BYTES);
					Arrays.fill(data, length, data.length, (byte) 0xFF);

					// Block i is written to page i + INIT_PAGE, so block 0 goes to page 24 and
					// block 3 to page 27.
					for (int i = 0; i < data.length/BLOCK_BYTES ; i++) {
						byte sum = 0;

						for (int sumCntr = 0; sumCntr < BLOCK_BYTES; sumCntr++) {
							// The checksum is a byte, so it keeps only the low 8 bits of the
							// block's total; 0xFF plus 0x02 gives 0x01.
							sum += data[i * BLOCK_BYTES + sumCntr] & 0xFF;
						}

						System.out.print(".");

						serialOut.write(BOOT_WRITE);
						// OutputStream.write(int) sends only the low 8 bits, so page numbers above
						// 255 wrap.
						serialOut.write(i + INIT_PAGE);

						serialOut.write(data, i * BLOCK_BYTES, BLOCK_BYTES);
						serialOut.write(sum);

						serialIn.read(buf);

						response = buf[0] & 0xFF;

						// Only BOOT_OK lets the next block be sent.
						if (response != BOOT_OK) {
							System.out.println();
							System.out.println("Error writing bytes to bootloader!");
							System.exit(-1);
						}
					}

					//Go
					serialOut.write(BOOT_GO);
					
					System.out.println("");
					System.out.println("Flashed successfully.");
					System.exit(0);
				}
			}

			System.out.println();
			System.out
					.println("Could not enter bootloader. Please try holding reset while insert Z-Wave Sniffer. Then try again.");
			System.exit(-1);

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

	}
	
	private final static boolean DEBUG = false;

}
