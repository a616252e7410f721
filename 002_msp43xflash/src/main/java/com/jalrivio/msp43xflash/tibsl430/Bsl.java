package com.jalrivio.msp43xflash.tibsl430;

import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.progress.ProgressTracker;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * A BSL430 session on one device: the operations that both command sets offer.
 */
public interface Bsl extends AutoCloseable {
    /**
     * Address of the password, the interrupt vector table.
     */
    int PASSWORD_ADDRESS = 0xFFE0;
    int PASSWORD_LENGTH = 32;

    @Override
    void close() throws IOException;

    void setProgressTracker(ProgressTracker progressTracker);

    DataBlock read(int address, int length) throws BslCommandException, IOException;

    void write(DataBlock block) throws BslCommandException, IOException;

    void write(Collection<DataBlock> blocks) throws BslCommandException, IOException;

    void setPC(int address) throws BslCommandException, IOException;

    void massErase() throws BslCommandException, IOException;

    void erase(int address) throws BslCommandException, IOException;

    void erase(DataBlock block) throws BslCommandException, IOException;

    void erase(Collection<DataBlock> blocks) throws BslCommandException, IOException;

    /**
     * @throws IncorrectPasswordException When the device rejects the password, and so erases
     *                                    itself.
     */
    void writePassword(DataBlock password) throws IncorrectPasswordException, BslCommandException, IOException;

    /**
     * Returns the password of an erased device: 32 bytes of 0xFF.
     */
    default DataBlock getDefaultPassword() {
        final byte[] password = new byte[PASSWORD_LENGTH];
        Arrays.fill(password, (byte) 0xFF);
        return new DataBlock(PASSWORD_ADDRESS, password);
    }
}
