/*
 * Drives the flash BSL430 command set over a Transport. Each operation builds a packet from a
 * command byte plus little-endian address, length or data bytes and sends it; for commands that
 * reply, it reads one response packet and checks that packet's type or status byte. Most
 * operations also open a stage on the optional ProgressTracker and complete it as the work is
 * done. Operations over a collection open one step per element and let each per-element call open
 * its own nested stage, whose completion advances the outer stage. Errors that the device reports
 * are raised as BslCommandException carrying the FlashError.
 */
package com.jalrivio.msp43xflash.tibsl430.flash;

import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.progress.ProgressTracker;
import com.jalrivio.msp43xflash.progress.ProgressStage;
import com.jalrivio.msp43xflash.tibsl430.Bsl;
import com.jalrivio.msp43xflash.tibsl430.BslCommandException;
import com.jalrivio.msp43xflash.tibsl430.IncorrectPasswordException;
import com.jalrivio.msp43xflash.transport.Transport;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

public class FlashBsl implements Bsl {
    /**
     * Largest range, 32768 bytes, that one CRC request may cover; crcCheck(DataBlock) splits
     * longer blocks into chunks of this size.
     */
    public static final int MAX_CRC_CHECK_LENGTH = Short.MAX_VALUE + 1;

    /**
     * Segment size used to align and count erases in erase(DataBlock).
     */
    private static final int ERASE_BLOCK_SIZE = 512;

    private final Transport transport;
    /**
     * Empty means no progress reporting, and every ifPresent call then does nothing.
     */
    private Optional<ProgressTracker> progressTracker = Optional.empty();

    public FlashBsl(final Transport transport) {
        this.transport = transport;
    }

    public FlashBsl(final Transport transport, final Optional<ProgressTracker> progressTracker) {
        this.transport = transport;
        this.progressTracker = progressTracker;
    }

    @Override
    public void close() throws IOException {
        transport.close();
    }

    @Override
    public void setProgressTracker(final ProgressTracker progressTracker) {
        this.progressTracker = Optional.of(progressTracker);
    }

    @Override
    public DataBlock read(final int address, final int length) throws BslCommandException, IOException {
        // One progress step per byte; each data packet completes as many steps as the bytes it
        // carried.
        progressTracker.ifPresent(t -> t.addStage(length, Optional.of("Reading from BSL")));

        // Sent directly rather than through converse because the reply arrives as several DATA
        // packets. The address takes its low 24 bits and the length its low 16 bits, both
        // little-endian.
        byte[] packet = new byte[6];
        packet[0] = FlashCommand.READ_DATA_BLOCK.getId();

        packet[1] = (byte) ((address >> 0) & 0xff);
        packet[2] = (byte) ((address >> 8) & 0xff);
        packet[3] = (byte) ((address >> 16) & 0xff);

        packet[4] = (byte) ((length >> 0) & 0xff);
        packet[5] = (byte) ((length >> 8) & 0xff);

        transport.writePacket(packet);

        int offset = 0;
        byte[] data = new byte[length];

        while (offset < length) {
            packet = transport.readPacket();

            // A packet whose first byte is not the DATA id is an error reply, with its code in the
            // second byte.
            if (packet[0] != FlashResponse.DATA.getId()) {
                throw new BslCommandException(FlashError.valueOf(packet[1]));
            }

            // Byte 0 of each packet is the response type; the remaining bytes are data, appended
            // at offset.
            int read = packet.length - 1;
            System.arraycopy(packet, 1, data, offset, read);

            offset += read;

            progressTracker.ifPresent(t -> t.complete(read));
        }

        return new DataBlock(address, data);
    }

    @Override
    public void write(final DataBlock block) throws BslCommandException, IOException {
        // An empty block gives a 0-step stage, which addStage rejects when a tracker is set.
        progressTracker.ifPresent(t -> t.addStage(block.getData().length, Optional.of("Writing to BSL")));

        byte[] data = block.getData();
        int address = block.getAddress();

        int written = 0;

        while (written < data.length) {
            // Four bytes of each packet go to the command byte and the 24-bit address, leaving the
            // rest for data. For example, with a 260-byte maximum, a 600-byte block goes out as
            // 256, 256 and 88 bytes at address, address + 256 and address + 512.
            int chunkLength = Math.min(data.length - written, transport.getMaximumPacketSize() - 4);

            final byte[] packet = new byte[3 + chunkLength];

            packet[0] = (byte) (((address + written) >> 0) & 0xff);
            packet[1] = (byte) (((address + written) >> 8) & 0xff);
            packet[2] = (byte) (((address + written) >> 16) & 0xff);

            System.arraycopy(data, written, packet, 3, chunkLength);

            // A fast write expects no reply, so converse returns without reading.
            converse(FlashCommand.WRITE_DATA_BLOCK_FAST, packet, FlashResponse.NONE);

            written += chunkLength;

            progressTracker.ifPresent(t -> t.complete(chunkLength));
        }
    }

    @Override
    public void write(final Collection<DataBlock> blocks) throws BslCommandException, IOException {
        // Each block's write opens a nested stage, and finishing that stage moves this one on by a
        // step; an empty collection gives a 0-step stage, which addStage rejects.
        progressTracker.ifPresent(t -> t.addStage(blocks.size(), Optional.of("Writing multiple blocks to the BSL")));

        for (final DataBlock block: blocks) {
            write(block);
        }
    }

    @Override
    public void setPC(final int address) throws BslCommandException, IOException {
        progressTracker.ifPresent(t -> t.addStage(1, Optional.of("Setting BSL PC")));

        final byte[] payload = new byte[3];

        payload[0] = (byte) ((address >> 0) & 0xff);
        payload[1] = (byte) ((address >> 8) & 0xff);
        payload[2] = (byte) ((address >> 16) & 0xff);

        converse(FlashCommand.LOAD_PC, payload, FlashResponse.NONE);

        progressTracker.ifPresent(t -> t.complete(1));
    }

    @Override
    public void massErase() throws BslCommandException, IOException {
        progressTracker.ifPresent(t -> t.addStage(1, Optional.of("Mass-erasing BSL")));

        converse(FlashCommand.MASS_ERASE, FlashResponse.MESSAGE);

        progressTracker.ifPresent(t -> t.complete(1));
    }

    @Override
    public void erase(final int address) throws BslCommandException, IOException {
        progressTracker.ifPresent(t -> t.addStage(1, Optional.of("Erasing BSL segment")));

        final byte[] payload = new byte[3];

        payload[0] = (byte) ((address >> 0) & 0xff);
        payload[1] = (byte) ((address >> 8) & 0xff);
        payload[2] = (byte) ((address >> 16) & 0xff);

        converse(FlashCommand.ERASE_SEGMENT, payload, FlashResponse.MESSAGE);

        progressTracker.ifPresent(t -> t.complete(1));
    }

    @Override
    public void erase(final DataBlock block) throws BslCommandException, IOException {
        // Rounds the start down to a 512-byte boundary and counts the segments up to the block's
        // end. For example, address 1000 with 100 bytes gives start 512, span 588 and 2 segments,
        // at 512 and 1024.
        final int eraseAddress = block.getAddress() - (block.getAddress() % ERASE_BLOCK_SIZE);
        final int eraseLength = block.getAddress() - eraseAddress + block.getData().length;
        final int eraseBlocks = (eraseLength + ERASE_BLOCK_SIZE - 1) / ERASE_BLOCK_SIZE;

        progressTracker.ifPresent(t -> t.addStage(eraseBlocks, Optional.of("Erasing block segments of the BSL")));

        // The loop runs once per counted segment, and each erase(int) call completes one step of
        // this stage through its own nested stage.
        for (int erased = 0; erased < eraseLength; erased += ERASE_BLOCK_SIZE) {
            erase(eraseAddress + erased);
        }
    }

    @Override
    public void erase(final Collection<DataBlock> blocks) throws BslCommandException, IOException {
        progressTracker.ifPresent(t -> t.addStage(blocks.size(), Optional.of("Erasing multiple block segments of the BSL")));

        for (final DataBlock block: blocks) {
            erase(block);
        }
    }

    @Override
    public void writePassword(final DataBlock password) throws IncorrectPasswordException, BslCommandException, IOException {
        progressTracker.ifPresent(t -> t.addStage(1, Optional.of("Writing BSL password")));

        try {
            converse(FlashCommand.WRITE_PASSWORD, password.getData(), FlashResponse.MESSAGE);

            progressTracker.ifPresent(t -> t.complete(1));
        } catch (final BslCommandException e) {
            // The stage is completed on failure as well, so this stage is not left open on the
            // tracker's stack.
            progressTracker.ifPresent(t -> t.complete(1));

            // A password rejection becomes FlashIncorrectPasswordException; any other error is
            // rethrown unchanged.
            if (e.getError() == FlashError.BSL_PASSWORD_ERROR) {
                throw new FlashIncorrectPasswordException();
            }

            throw e;
        }
    }

    @ProgressStage
    public String getBslVersionString() throws BslCommandException, IOException {
        progressTracker.ifPresent(t -> t.addStage(1, Optional.of("Reading BSL version")));

        // converse drops the reply's type byte, so index 0 below is the first data byte.
        final byte[] response = converse(FlashCommand.READ_BSL_VERSION, FlashResponse.DATA);

        progressTracker.ifPresent(t -> t.complete(1));

        // Response bytes: vendor, then two BCD-style bytes each for CI, API and PI versions
        return String.format("Vendor:[%s],CI:[%c%c],API:[%c%c],PI:[%c%c]",
                response[0] == 0 ? "TI" : String.format("%02d", response[0]),
                ((response[1] >> 4) & 0xf) + '0', ((response[1] >> 0) & 0xf) + '0',
                ((response[2] >> 4) & 0xf) + '0', ((response[2] >> 0) & 0xf) + '0',
                ((response[3] >> 4) & 0xf) + '0', ((response[3] >> 0) & 0xf) + '0'
        );
    }

    @ProgressStage
    public int getBufferSize() throws BslCommandException, IOException {
        progressTracker.ifPresent(t -> t.addStage(1, Optional.of("Reading BSL buffer size")));

        final byte[] response = converse(FlashCommand.READ_BUFFER_SIZE, FlashResponse.DATA);

        progressTracker.ifPresent(t -> t.complete(1));

        // Two data bytes, low byte first; masking stops sign extension. For example, 0x04 then
        // 0x01 gives 0x0104, which is 260.
        return ((response[1] & 0x00ff) << 8) | (response[0] & 0x00ff);
    }

    @ProgressStage
    public short crcCheck(final int address, final int length) throws BslCommandException, IOException, IllegalArgumentException {
        // Lengths above 32768 are refused before any stage is opened.
        if (length > MAX_CRC_CHECK_LENGTH) {
            throw new IllegalArgumentException(String.format("CRC check request too long (expected up to %d bytes; request for %d bytes)", MAX_CRC_CHECK_LENGTH, length));
        }

        progressTracker.ifPresent(t -> t.addStage(1, Optional.of("Checking BSL range CRC")));

        final byte[] payload = new byte[5];

        payload[0] = (byte) ((address >> 0) & 0xff);
        payload[1] = (byte) ((address >> 8) & 0xff);
        payload[2] = (byte) ((address >> 16) & 0xff);
        // The length travels as two little-endian bytes, so 32768 itself is sent as 0x00, 0x80.
        payload[3] = (byte) ((length >> 0) & 0xff);
        payload[4] = (byte) ((length >> 8) & 0xff);

        final byte[] response = converse(FlashCommand.CRC_CHECK, payload, FlashResponse.DATA);

        progressTracker.ifPresent(t -> t.complete(1));

        // The CRC comes back as two bytes, low byte first, packed into a short that may be
        // negative.
        return (short)(((response[1] & 0x00ff) << 8) | (response[0] & 0x00ff));
    }

    @ProgressStage
    public void crcCheck(final DataBlock block) throws VerificationException, BslCommandException, IOException {
        // One step per 32768-byte chunk. For example, 70000 bytes are checked as 32768, 32768 and
        // 4464, which makes 3 steps. An empty block gives 0 steps, which addStage rejects.
        progressTracker.ifPresent(t -> t.addStage((block.getData().length + MAX_CRC_CHECK_LENGTH - 1) / MAX_CRC_CHECK_LENGTH, Optional.of("Checking BSL block CRC")));

        for (int checked = 0; checked < block.getData().length;) {
            final int checkLength = Math.min(block.getData().length - checked, MAX_CRC_CHECK_LENGTH);
            // Each chunk is copied into its own DataBlock, so its expected CRC is computed over
            // exactly the bytes the device is asked to check.
            final DataBlock checkBlock = new DataBlock(block.getAddress() + checked, Arrays.copyOfRange(block.getData(), checked, checked + checkLength));

            final short expectedCrc = checkBlock.getCrc();
            final short actualCrc = crcCheck(checkBlock.getAddress(), checkLength);

            // The first chunk that does not match stops the check and reports its address, its
            // length and both CRC values.
            if (actualCrc != expectedCrc) {
                throw new VerificationException(checkBlock.getAddress(), checkLength, expectedCrc, actualCrc);
            }

            checked += checkLength;
        }
    }

    @ProgressStage
    public void crcCheck(final Collection<DataBlock> blocks) throws VerificationException, BslCommandException, IOException {
        // One step per block; each crcCheck(DataBlock) call opens its own nested stage.
        progressTracker.ifPresent(t -> t.addStage(blocks.size(), Optional.of("Checking BSL CRC of multiple blocks")));

        for (final DataBlock block: blocks) {
            crcCheck(block);
        }
    }

    @ProgressStage
    public void toggleInfo() throws BslCommandException, IOException {
        progressTracker.ifPresent(t -> t.addStage(1, Optional.of("Toggling info memory lock")));

        converse(FlashCommand.TOGGLE_INFO, FlashResponse.MESSAGE);

        progressTracker.ifPresent(t -> t.complete(1));
    }

    @ProgressStage
    public void changeBaudRate(final int rate) throws BslCommandException, IOException {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private byte[] converse(final FlashCommand command, final FlashResponse responseType) throws BslCommandException, IOException {
        return converse(command, null, responseType);
    }

    private byte[] converse(final FlashCommand command, final byte[] payload, final FlashResponse responseType) throws BslCommandException, IOException {
        // A null payload sends the command byte alone.
        final byte[] fullCommand = new byte[1 + (payload != null ? payload.length : 0)];

        fullCommand[0] = command.getId();

        if (payload != null) {
            System.arraycopy(payload, 0, fullCommand, 1, payload.length);
        }

        transport.writePacket(fullCommand);

        // Commands answered with NONE only write, and return null; their callers ignore the
        // result.
        if (responseType == FlashResponse.NONE) {
            return null;
        }

        final byte[] response = transport.readPacket();

        // A DATA reply must start with the DATA id, and a MESSAGE reply must hold SUCCESS in its
        // second byte. In either case the error code is read from the second byte.
        if (
                (responseType == FlashResponse.DATA && response[0] != FlashResponse.DATA.getId())
                || (responseType == FlashResponse.MESSAGE && response[1] != FlashError.SUCCESS.getId())
        ) {
            throw new BslCommandException(FlashError.valueOf(response[1]));
        }

        // Returns the reply without its type byte.
        return Arrays.copyOfRange(response, 1, response.length);
    }
}
