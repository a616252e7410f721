/*
 * Command-line entry point that checks its arguments, loads a firmware image and flashes it to an
 * instrument. It logs a banner, parses the options and requires one readable firmware file. With
 * --reboot, it first opens the named serial port, checks the firmware lock and the image's target
 * compatibility, and asks the instrument to enter its bootloader. It then waits for, or checks
 * for, a bootloader transport and runs FirmwareUpdater's wipe, flash, verifyFrontEnd and reboot in
 * that order. It exits with 0 after help; 1 for usage, firmware-load, lock or compatibility
 * failures; and 2 for connection, transport or flashing errors.
 */
package com.jalrivio.msp43xflash;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.description.LegacyFirmwareDescription;
import com.jalrivio.firmware.description.LegacyFirmwareTargetDescription;
import com.jalrivio.msp43xflash.tibsl430.BslCommandException;
import com.jalrivio.msp43xflash.tibsl430.BslProvider;
import com.jalrivio.msp43xflash.tibsl430.DefaultBslProvider;
import com.jalrivio.msp43xflash.tibsl430.flash.VerificationException;
import com.jalrivio.msp43xflash.transport.TransportProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class Msp43xFlash {
    private static final Logger log = Logger.getLogger(Msp43xFlash.class);

    public static void main(String[] args) {
        log.info(String.format("%s v%s. Copyright (c) %s %s.",
                ApplicationProperties.getName().orElse("unknown"),
                ApplicationProperties.getVersion().orElse("unknown"),
                ApplicationProperties.getCopyrightYears(),
                ApplicationProperties.getOrganizationName().orElse("unknown")));

        // The list order is used both to register the options and, through indexOf in the help
        // comparator, to order the help output.
        ArrayList<Option> sortedOptions = new ArrayList<>();
        sortedOptions.add(Option.builder("w")
                .longOpt("wait")
                .desc("Wait for a flashable USB device to be attached.")
                .build());
        sortedOptions.add(Option.builder("b")
                .longOpt("reboot")
                .hasArg()
                .argName("device")
                .type(String.class)
                .desc("Boot the specified serial device into flashable mode. Implies --wait.")
                .build());
        sortedOptions.add(Option.builder("i")
                .longOpt("ignore-firmware-lock")
                .desc("Ignore any firmware version lock.")
                .build());
        // This option has no short name, so it is matched only as --vfe.
        sortedOptions.add(Option.builder()
                .longOpt("vfe")
                .desc("Perform FE-card info verification.")
                .build());
        sortedOptions.add(Option.builder()
                .longOpt("please-break-my-instrument")
                .desc("Completely wipe device memory. Only Northwind support will be able to reconfigure the instrument after performing this operation, and it will likely require that the instrument be returned to the factory.")
                .build());
        sortedOptions.add(Option.builder("h")
                .longOpt("help")
                .desc("Show this help message.")
                .build());

        Options options = new Options();
        sortedOptions.stream().forEach(option -> options.addOption(option));

        CommandLineParser parser = new DefaultParser();

        // Stays null when parsing fails. Every later use is guarded by hadError or reached only
        // after the exit below.
        CommandLine command = null;
        boolean hadError = false;
        try {
            command = parser.parse(options, args);
            // Only the first positional argument is used as the firmware file; any further ones
            // are ignored.
            if (command.getArgs().length == 0) {
                hadError = true;
                log.error("No firmware filename provided.");
            }
        } catch (ParseException e) {
            hadError = true;
            log.error(e.getMessage());
        }

        boolean ignoreFirmwareLock = !hadError && command.hasOption("i");
        boolean verifyFrontEnd = !hadError && command.hasOption("vfe");

        File firmwareFile = null;
        if (!hadError) {
            String firmwareFilename = command.getArgs()[0];
            firmwareFile = new File(firmwareFilename);
            if (!firmwareFile.canRead()) {
                hadError = true;
                log.error(String.format("Firmware file %s does not exist or is unreadable", firmwareFilename));
            }
        }

        // The check short-circuits on hadError, so a null command is never dereferenced. Running
        // --help without a firmware filename sets hadError, which prints usage and exits with 1
        // rather than 0.
        if (hadError || command.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.setOptionComparator((o1, o2) -> sortedOptions.indexOf(o1) - sortedOptions.indexOf(o2));
            StringWriter stringWriter = new StringWriter();
            // Renders the help into a string with a width of 74 so that it goes through the logger
            // instead of straight to stdout.
            formatter.printHelp(new PrintWriter(stringWriter), 74, "msp43xflash [options] firmware-filename", null, options, HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null);
            log.info(stringWriter.toString());
            System.exit(hadError ? 1 : 0);
        }

        FirmwareImage firmware = null;
        try {
            // firmwareFile is non-null here because every error path above has already exited.
            firmware = FirmwareImage.fromFile(firmwareFile);
        } catch (FirmwareException | IOException e) {
            log.error(String.format("Failure loading firmware image: %s.", e.getMessage()));
            System.exit(1);
        }

        // Runs before any bootloader transport is opened, because the serial instrument has to be
        // switched into its bootloader first.
        if (command.hasOption("reboot")) {
            String device = command.getOptionValue("reboot");
            log.info(String.format("Connecting to %s...", device));

            SerialPort serialPort;
            try {
                serialPort = SerialPort.getCommPort(device);
            } catch (SerialPortInvalidPortException e) {
                log.error(String.format("Failure connecting to instrument: port %s not found.", device));
                System.exit(2);
                // The return follows System.exit so that the compiler treats serialPort as
                // definitely assigned below.
                return;
            }
            if (!serialPort.openPort()) {
                log.error(String.format("Failure connecting to instrument: %s.", "port " + device + " is in use or not found"));
                System.exit(2);
            }

            try (SerialInstrument instrument = new SerialInstrument(serialPort)) {
                log.info(String.format("Connected to %s %d.", instrument.getModel(), instrument.getSerial()));

                // A locked instrument stops the run with exit code 1 unless --ignore-firmware-lock
                // was given, in which case only a warning is logged.
                if (instrument.isFwLock()) {
                    if (!ignoreFirmwareLock) {
                        log.error("Instrument firmware is locked. If you're sure you want to flash this device, pass the --ignore-firmware-lock flag.");
                        System.exit(1);
                    } else {
                        log.warn("The instrument firmware is locked, but you told me to ignore that, so I'm going to try to flash it anyway.");
                    }
                }

                boolean doesTargetSerialNumbers = false;
                boolean isTargetSerialNumber = false;
                boolean isTargetType = false;

                // The serial and type flags are gathered across all targets independently, so one
                // target can satisfy the serial check while another satisfies the type check.
                // Serial numbers restrict the run only when at least one target lists them.
                if (firmware.getDescription() instanceof LegacyFirmwareDescription) {
                    LegacyFirmwareDescription description = (LegacyFirmwareDescription) firmware.getDescription();

                    if (description.getTargets() != null) {
                        for (LegacyFirmwareTargetDescription target : description.getTargets()) {
                            if (target.getSerialNumbers() != null) {
                                if (target.getSerialNumbers().size() > 0) {
                                    doesTargetSerialNumbers = true;
                                }
                                if (target.getSerialNumbers().contains(instrument.getSerial())) {
                                    isTargetSerialNumber = true;
                                }
                            }
                            if (target.getFwTypes() != null && target.getFwTypes().contains(instrument.getFwType())) {
                                isTargetType = true;
                            }
                        }
                    }
                } else {
                    // An image without a legacy description passes both checks: isTargetType is
                    // forced true and doesTargetSerialNumbers stays false.
                    isTargetType = true;
                    log.warn("Firmware image does not describe compatible targets. Shipping compatibility checks.");
                }

                // For example, if the targets list serials {1234} and the instrument reports 5678,
                // the run exits with 1. If no target lists any serial, this check never fails.
                if (doesTargetSerialNumbers && !isTargetSerialNumber) {
                    log.error(String.format("Firmware image is incompatible with serial type %d.", instrument.getSerial()));
                    System.exit(1);
                }
                if (!isTargetType) {
                    log.error(String.format("Firmware image is incompatible with fwtype %d instruments.", instrument.getFwType()));
                    System.exit(1);
                }

                log.info("Rebooting device...");
                // Passes the firmware and the lock override to the instrument; the process then
                // continues to wait for the bootloader transport below.
                instrument.bsl(firmware, ignoreFirmwareLock);
                log.info("Rebooted device.");
            } catch (IOException e) {
                log.error(String.format("Failure connecting to instrument: %s.", e.getMessage()));
                System.exit(2);
            } catch (SerialInstrument.InstrumentError e) {
                log.error(String.format("Instrument indicated an error: %s.", e.getMessage()));
                System.exit(2);
            }
        }

        // Closing the provider can throw IOException, which is reported by the outer catch with
        // exit code 2.
        try (BslProvider bslProvider = new DefaultBslProvider()) {
            final TransportProvider transportProvider = bslProvider.getTransportProvider();

            // --reboot implies waiting, as its help text says. Without either option, a bootloader
            // transport must already be available or the run exits with 2.
            if (command.hasOption("reboot") || command.hasOption("wait")) {
                log.info("Waiting for instrument availability...");
                try {
                    transportProvider.awaitTransportAvailability();
                } catch (InterruptedException e) {
                    log.error("Interrupted while waiting for instrument.");
                    System.exit(2);
                }
                log.info("Found an instrument.");
            } else {
                if (!transportProvider.available()) {
                    log.error("No BSL device detected, or failed to open it!");
                    System.exit(2);
                }
            }

            // The order matters: the optional wipe sets the password state that flash relies on,
            // and the reboot write comes last.
            try (FirmwareUpdater updater = new FirmwareUpdater(bslProvider)) {
                if (command.hasOption("please-break-my-instrument")) {
                    updater.wipe();
                }

                updater.flash(firmware);

                if (verifyFrontEnd) {
                    updater.verifyFrontEnd();
                }

                updater.reboot();
            } catch (VerificationException | BslCommandException | IOException e) {
                String errorType;
                // The exception type becomes a label in the error message; all three types exit
                // with code 2.
                if (e instanceof VerificationException) {
                    errorType = "verification";
                } else if (e instanceof BslCommandException) {
                    errorType = "command";
                } else {
                    errorType = "communications";
                }
                log.error(String.format("Encountered a %s error flashing the instrument: %s.", errorType, e.getMessage()));
                System.exit(2);
            }
        } catch (IOException e) {
            log.error(String.format("Encountered an error closing the transport provider: %s.", e.getMessage()));
            System.exit(2);
        }
    }
}
