package com.jalrivio.msp43xflash.tibsl430;

import com.jalrivio.msp43xflash.transport.HidTransportProvider;

/**
 * The flash BSL command set over the USB HID transport.
 */
public class DefaultBslProvider extends BslProvider {
    public DefaultBslProvider() {
        super(BslCommandSet.FLASH, new HidTransportProvider());
    }
}
