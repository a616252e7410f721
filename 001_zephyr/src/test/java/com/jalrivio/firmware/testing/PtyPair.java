/*
 * Starts socat with two raw, no-echo pseudo-terminals linked at device and program in the given
 * directory. Waits up to about five seconds (100 × 50 ms) for both links to appear, and stops
 * socat on close.
 */
package com.jalrivio.firmware.testing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A socat pty pair: the program opens one end, a stand-in the other.
 */
public class PtyPair implements AutoCloseable {
    public final String device;
    public final String program;
    private final Process socat;

    public PtyPair(Path directory) throws IOException, InterruptedException {
        device = directory.resolve("device").toString();
        program = directory.resolve("program").toString();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + program)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // After the last try the constructor returns without error, whether or not the links
        // exist.
        for (int i = 0; i < 100 && !(Files.exists(Path.of(device)) && Files.exists(Path.of(program))); i++) {
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws InterruptedException {
        socat.destroy();
        socat.waitFor();
    }
}
