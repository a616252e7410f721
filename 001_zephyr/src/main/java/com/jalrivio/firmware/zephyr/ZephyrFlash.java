package com.jalrivio.firmware.zephyr;

import com.fazecast.jSerialComm.SerialPort;
import com.jalrivio.firmware.zephyr.os.FileDescriptor;
import com.jalrivio.firmware.zephyr.smp.SimpleManagementProtocol;
import com.jalrivio.firmware.zephyr.transport.Transport;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command-line tool that puts an instrument into MCUboot bootloader mode over serial and sends it
 * a firmware image through SMP. Any failure logs and exits with status 1.
 */
public class ZephyrFlash {

	// Our Logger for our main class
	private static final Logger LOG = Logger.getLogger(ZephyrFlash.class);

	// A collection of the command line arguments
	private static final String BAUD_RATE = "baudrate";
	private static final String BOOTLOADER = "bootloader";
	private static final String CONNECT = "connect";
	private static final String HELP = "help";
	private static final String VERBOSE = "verbose";

	// Command that tells the instrument to enter bootloader mode.
	private static final String INSTRUMENT_FLASH_COMMAND = "instrument flash\r";

	private static final int MAXIMUM_WAIT_FOR_PORT = 5000;

	/**
	 * Every argument is checked and the image is read into memory before any serial port is
	 * opened.
	 */
	public static void main(String[] args) {
		// Create a collection of sorted options for the parser to use. The order is used when
		// generating the help message, which is why we store them in a collection rather than just
		// pass it to the parser.
		final CommandLine command = getCommandLineArguments(args, getSortedOptions());

		final File firmwareFile = getFirmwareFile(command);
		final String portName = getPortName(command);
		final byte[] firmwareImage = getFirmwareImage(firmwareFile);

		// Lastly, set the log level if the user is interested in what this program is doing
		if (command.hasOption(VERBOSE)) {
			Logger.getRootLogger().setLevel(Level.DEBUG);
		}

		// Starts as null so the finally block skips disconnect when enterBslMode throws before
		// returning.
		Transport transport = null;
		try {
			// The returned transport may be for a different port than the -c one. Whichever is
			// returned is the one disconnected in finally.
			transport = enterBslMode(portName, command);

			// Instantiate an SMP client, which will communicate with the form factor
			final SimpleManagementProtocol smp = new SimpleManagementProtocol(transport);

			// Using that client, perform the actual firmware update
			smp.update(firmwareImage);

		} catch (IOException e) {
			LOG.error("Serial connection error: " + e.getMessage());
			System.exit(1);

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			System.exit(1);

		} finally {
			// Ensure that we always disconnect from the transport
			Optional.ofNullable(transport).ifPresent(Transport::disconnect);
		}
	}

	/**
	 * Returns a connected transport to talk SMP over. With -b that is the given port. Otherwise it
	 * is the first port that appears after the flash command, or the original port again after the
	 * wait times out.
	 */
	private static Transport enterBslMode(String port, CommandLine command) throws IOException {
		final Transport transport = new Transport(port);

		// Default is 230400 when -br is absent. A non-numeric value throws NumberFormatException,
		// which main's generic handler turns into exit status 1.
		final int baud = Integer.parseInt(command.getOptionValue(BAUD_RATE, "230400"));
		transport.connect(baud);

		// With -b no flash command is sent and no port scan happens.
		if (command.hasOption(BOOTLOADER)) {
			// Nothing needed here...
			return transport;
		}

		// Remember the ports present now, so the port that appears once the instrument
		// has entered bootloader mode can be recognised as the new one.
		final List<String> originalPorts = getPortNames();

		// Write the command; no response data is expected.
		transport.writeAndReadResponse(INSTRUMENT_FLASH_COMMAND.getBytes(StandardCharsets.UTF_8), new byte[] {});
		LOG.info(">> instrument flash");

		// On macOS the same transport is kept without disconnecting or scanning for a new port.
		if (FileDescriptor.doesOsAutoRelease()) {
			return transport;
		}

		// Releases the original port before the scan.
		transport.disconnect();

		long start = System.currentTimeMillis();
		LOG.info("Waiting for MCUboot port to appear...");

		try {
			while (true) {
				final List<String> currentPorts = getPortNames();
				// getPortNames builds a fresh list each call, so removing from it leaves only
				// ports that were not present before the command.
				currentPorts.removeAll(originalPorts);

				if (!currentPorts.isEmpty()) {
					// If several new ports appear in one scan, the first listed is taken.
					final String mcuBootPort = currentPorts.get(0);
					LOG.info("MCUboot port found: " + mcuBootPort);

					final Transport mcuBootTransport = new Transport(mcuBootPort);
					mcuBootTransport.connect(baud);
					return mcuBootTransport;
				}

				Thread.sleep(10);

				// Checked after the sleep, so at least one scan always runs. The loop gives up
				// after about 5000 ms.
				if ((System.currentTimeMillis() - start) >= MAXIMUM_WAIT_FOR_PORT) {
					break;
				}
			}
		} catch (InterruptedException ex) {
			// Restores the interrupt flag and falls through to the reconnect below.
			Thread.currentThread().interrupt();
		}

		// Timed out or interrupted: reconnects to the original port at the same baud rate.
		transport.connect(baud);
		return transport;
	}

	private static List<String> getPortNames() {
		final List<String> list = new ArrayList<>();
		for (SerialPort port : SerialPort.getCommPorts()) {
			list.add(port.getSystemPortName());
		}

		LOG.debug("Scanned ports: " + list);
		return list;
	}

	/**
	 * Takes our main program argument array, parses for the applications arguments, returning a
	 * command object that provides a convenient way to check which options were provided.
	 *
	 * @param args
	 * @param sortedOptions
	 * @return CommandLine
	 */
	private static CommandLine getCommandLineArguments(String[] args, List<Option> sortedOptions) {
		// Create a objects which store our available arguments and which easily parses them
		final Options options = new Options();
		sortedOptions.stream().forEach(o -> options.addOption(o));
		final CommandLineParser parser = new DefaultParser();

		CommandLine command = null;

		// parse the command line arguments
		try {
			command = parser.parse(options, args);

			// Check if the command has a help option and if it does print out the help message
			if (command.hasOption(HELP)) {
				final HelpFormatter formatter = new HelpFormatter();
				formatter.setOptionComparator((o1, o2) -> sortedOptions.indexOf(o1) - sortedOptions.indexOf(o2));

				final StringWriter stringWriter = new StringWriter();
				formatter.printHelp(new PrintWriter(stringWriter), 100, getInstructionalMessage(), null, options,
						HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null);
				LOG.info(stringWriter.toString());
				// Exits before the filename check, so -h works without a firmware file.
				System.exit(0);
			}

			// Let the user know they need to supply a filename too
			if (command.getArgs() == null || command.getArgs().length == 0) {
				LOG.error("No firmware filename provided.");
				System.exit(1);
			}

		} catch (ParseException e) {
			LOG.error(e.getMessage());
			System.exit(1);
		}

		// Never null here, because every failure path above exits.
		return command;
	}

	/**
	 * Gleans the file that is supplied as the first argument to the command line arguments.
	 *
	 * @param command
	 * @return the file
	 */
	private static File getFirmwareFile(CommandLine command) {
		// Only the first positional argument is used; any others are ignored.
		final String fileName = command.getArgs()[0];

		File firmwareFile = new File(fileName);
		if (!firmwareFile.canRead()) {
			LOG.error(String.format("Firmware file %s does not exist or is unreadable", fileName));
			System.exit(1);
		}

		return firmwareFile;
	}

	/**
	 * Reads the firmware image from the file which is supplied as the firmware image to be supplied
	 * on the command line arguments.
	 *
	 * @param firmwareFile
	 * @return byte[] of the firmware
	 */
	private static byte[] getFirmwareImage(File firmwareFile) {
		try {
			final Path path = Path.of(firmwareFile.getAbsolutePath());
			return Files.readAllBytes(path);

		} catch (IOException e) {
			LOG.error(String.format("Failure loading firmware image: %s.", e.getMessage()));
			System.exit(1);
			// Never reached, since System.exit does not return, but the method still needs a
			// return value.
			return new byte[] {};
		}
	}

	/**
	 * Returns a headers message to help users understand our program
	 *
	 * @return String
	 */
	private static String getInstructionalMessage() {
		StringBuilder builder = new StringBuilder();
		builder.append("Zephyr Flash").append("\n")
				.append("This program can be run to update the firmware of a Zephyr/MCUboot device outside of Ruskin")
				.append("\n").append("To run the program to run the firmware update program use the command:")
				.append("\n").append("         java -jar <jar> <firmware-file> -c <COMPORT>").append("\n")
				.append("Example: java -jar .\\zephyr-6.0.0-jar-with-dependencies.jar \".\\zephyr.signed.bin\" -c COM5")
				.append("\n\n\n");

		return builder.toString();
	}

	private static String getPortName(CommandLine command) {
		// Null when -c is not given.
		return command.getOptionValue(CONNECT);
	}

	/**
	 * Generates and returns a collection of the command line arguments that are intended to be used
	 * when presented to the user when the help option is provided. The presentation order matches
	 * the order in which elements of this list are inserted.
	 *
	 * @return ArrayList<Option>
	 */
	private static ArrayList<Option> getSortedOptions() {
		// While organizing the options alphabetically would be helpful, typical for options to
		// group like inputs near one another to enhance readability.
		ArrayList<Option> sortedOptions = new ArrayList<>();

		sortedOptions.add(Option.builder("c").longOpt(CONNECT).hasArg().argName("COM-port").type(String.class)
				.desc("Create a serial connection to <COM-port>").build());

		// Declared as Integer, but the value is read as a string and parsed in enterBslMode.
		sortedOptions.add(Option.builder("br").longOpt(BAUD_RATE).hasArg().argName("baud").type(Integer.class)
				.desc("Sets the baud rate of the port for serial connections; defaults to 230400").build());

		sortedOptions.add(Option.builder("b").longOpt(BOOTLOADER)
				.desc("Indicates the instrument is already in bootloader mode").build());

		sortedOptions.add(Option.builder("v").longOpt(VERBOSE).desc("Enables DEBUG level logging").build());

		sortedOptions.add(Option.builder("h").longOpt(HELP).desc("Show this help message.").build());

		return sortedOptions;
	}
}
