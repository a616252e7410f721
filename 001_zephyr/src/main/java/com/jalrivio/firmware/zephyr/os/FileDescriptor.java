package com.jalrivio.firmware.zephyr.os;

import java.util.Optional;

public class FileDescriptor {

	/**
	 * Tells whether the host operating system releases the serial port by itself after the
	 * instrument has been told to enter bootloader mode, so that the program need not release it.
	 * 
	 * @return true on macOS, false otherwise.
	 */
	public static boolean doesOsAutoRelease() {
	    // A missing os.name becomes an empty string, which matches neither check and yields false.
	    String osName = Optional.ofNullable(System.getProperty("os.name")).map(String::toLowerCase).orElse("");

	    if (osName.contains("windows")) {
	        return false;
	    }

	    if (osName.contains("mac")) {
	        return true;
	    }

	    // Other systems, such as Linux, end up here.
	    return false;
	}
}
