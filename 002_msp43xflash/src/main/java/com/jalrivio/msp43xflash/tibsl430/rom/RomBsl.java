/*
 * Implements the Bsl interface on top of a Transport and adds erase-check, memory-offset and
 * main-or-info erase operations. Every member, including the constructor, throws
 * UnsupportedOperationException, so no instance can be created.
 */
package com.jalrivio.msp43xflash.tibsl430.rom;

import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.progress.ProgressTracker;
import com.jalrivio.msp43xflash.tibsl430.Bsl;
import com.jalrivio.msp43xflash.tibsl430.BslCommandException;
import com.jalrivio.msp43xflash.transport.Transport;

import java.io.IOException;
import java.util.Collection;

public class RomBsl implements Bsl {
	public RomBsl(Transport transport) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override public void close() {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override public void setProgressTracker(ProgressTracker tracker) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override public DataBlock read(int address, int length) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override public void write(DataBlock data) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override public void write(Collection<DataBlock> data) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override public void setPC(int address) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override public void massErase() {
		throw new UnsupportedOperationException("Not yet implemented");		
	}

	@Override public void erase(int address) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override public void erase(DataBlock block) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override public void erase(Collection<DataBlock> blocks) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override public void writePassword(DataBlock password) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	/**
	 * Declares BslCommandException and IOException in addition to the unchecked exception it
	 * throws.
	 */
	public boolean eraseCheck(int address, int length) throws BslCommandException, IOException {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public void setMemoryOffset(int offset) throws BslCommandException, IOException {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public void eraseMainOrInfo(int address) throws BslCommandException, IOException {
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
