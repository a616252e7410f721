/*
 * Pairs a BSL command set with a transport provider and builds a matching Bsl on request. Each
 * getInstance call takes a transport from the provider and wraps it in the ROM or FLASH
 * implementation. Closing this object closes the transport provider.
 */
package com.jalrivio.msp43xflash.tibsl430;

import com.jalrivio.msp43xflash.tibsl430.flash.FlashBsl;
import com.jalrivio.msp43xflash.tibsl430.rom.RomBsl;
import com.jalrivio.msp43xflash.transport.Transport;
import com.jalrivio.msp43xflash.transport.TransportProvider;

import java.io.IOException;

public class BslProvider implements AutoCloseable {
    private final BslCommandSet commandSet;
    private final TransportProvider transportProvider;

    public BslProvider(BslCommandSet commandSet, TransportProvider transportProvider) {
        this.commandSet = commandSet;
        this.transportProvider = transportProvider;
    }

    @Override
    public void close() throws IOException {
        transportProvider.close();
    }

    public BslCommandSet getCommandSet() {
        return commandSet;
    }

    public TransportProvider getTransportProvider() {
        return transportProvider;
    }

    /**
     * The transport is obtained before the switch, so even an unsupported command set calls the
     * provider first.
     */
    public Bsl getInstance() throws IOException {
        Transport transport = transportProvider.getInstance();

        switch (commandSet) {
        case ROM:
            return new RomBsl(transport);

        case FLASH:
            return new FlashBsl(transport);

        default:
            throw new UnsupportedOperationException("Unsupported BSL430 command set");
        }
    }
}
