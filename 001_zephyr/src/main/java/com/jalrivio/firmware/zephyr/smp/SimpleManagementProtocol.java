package com.jalrivio.firmware.zephyr.smp;

import com.jalrivio.firmware.progress.ProgressListener;
import com.jalrivio.firmware.zephyr.transport.Transport;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation of the Zephyr Simple Management Protocol, used to update the
 * firmware.
 */
public class SimpleManagementProtocol {

    private static final Logger LOG = Logger.getLogger(SimpleManagementProtocol.class);

    private final CommandHandler commandHandler;

    /**
     * Each instance creates its own CommandHandler, so listeners added here see only this
     * instance's uploads.
     */
    public SimpleManagementProtocol(final Transport transport) {
        this.commandHandler = new CommandHandler(transport);
    }

    /**
     * Adds a progress listener to the progress tracker.
     * 
     * @param listener Progress listener to be called.
     *
     * @see ProgressTracker
     */
    public void addProgressListener(final ProgressListener listener) {
        this.commandHandler.addProgressListener(listener);
    }

    /**
     * Performs a firmware update on the instrument.
     *
     * @param data Data consisting of the uploaded firmware image.
     *
     * @throws IOException When an I/O error occurs while manipulating the USB
     *                     transport.
     */
    public void update(final byte[] data) throws IOException {
        LOG.info(String.format("Starting firmware update at %s", this.commandHandler.getPortName()));
        // Runs before the first SMP frame is written.
        clearUsbInputBuffer();

        // The upload runs first. The image list is queried only after every chunk has been
        // acknowledged.
        uploadImage(data);

        // Verify installed instrument firmware
        List<Image> uploadedImages = getImages();
        // An empty list is only logged. No exception is thrown and the instrument is not reset.
        if (uploadedImages.isEmpty()) {
            LOG.fatal("Whoa there Bessie, something went terribly wrong!");
        } else {
            LOG.info("Firmware update successful, disconnecting instrument");
            // The returned flag is not checked. Failure after three decode attempts surfaces as an
            // IOException.
            resetConnection();
        }
    }

    /**
     * Writes a [LF] character to the USB port to clear the input buffer.
     *
     * @throws IOException
     */
    private void clearUsbInputBuffer() throws IOException {
        this.commandHandler.clearUsbInputBuffer();
    }

    /**
     * Queries the instrument for installed firmware images.
     *
     * @return List of firmware images present on the instrument.
     *
     * @throws IOException When an I/O error occurs while manipulating the USB
     *                     transport.
     */
    private List<Image> getImages() throws IOException {
        return this.commandHandler.getImages();
    }

    /**
     * Resets the instrument causing it to reboot.
     *
     * @return true if the connection was succesfully reset.
     *
     * @throws IOException When an I/O error occurs while manipulating the USB
     *                     transport.
     */
    private boolean resetConnection() throws IOException {
        return this.commandHandler.resetConnection();
    }

    /**
     * Uploads firmware data to the instrument.
     * 
     * @param data Data consisting of the uploaded firmware image.
     *
     * @throws IOException When an I/O error occurs while manipulating transport.
     */
    private void uploadImage(final byte[] data) throws IOException {
        this.commandHandler.uploadImage(data);
    }
}
