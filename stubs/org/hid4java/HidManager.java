/*
 * Stand-in for the hid4java library's HidManager, serving the simulated MSP430 USB BSL in
 * stubs/standin. With target/test-classes before the jar on the classpath it takes the real
 * library's place.
 */
package org.hid4java;

public class HidManager {
    public static HidServices getHidServices() {
        return new HidServices();
    }
}
