/*
 * Same wire layout as a count-prefixed int list: a size int, then each value as a big-endian int.
 * readBody replaces the list and toBytes writes it back in iteration order.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class IntListPacket extends BasePacket {

	/**
	 * Private with no setter, so only readBody assigns it; toBytes calls size() on it and needs a
	 * prior readBody.
	 */
	private ArrayList<Integer> values = null;
	
	/*****************/
	/*** Construct ***/
	/*****************/

	public IntListPacket() {
		super((byte) 23);
	}
	
	public IntListPacket(final byte type) {
		super(type);
	
	}

	
	/**********************/
	/*** Serialization  ***/
	/**********************/
	
	@Override
	public final void readBody(final ByteBuffer buffer) {
		super.readBody(buffer);
		final int size = buffer.getInt();
		
		if (values != null) {
			values.clear();
			values = null;
		}
		
		values = new ArrayList<Integer>();
		
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				values.add(buffer.getInt());
			}
		}
	}
	
	@Override
	public final byte[] toBytes() {
		
		final int size = values.size();
		
		// Reserves 8 bytes per element plus 1024, while the loop writes 4 per element: for 3
		// values that is 1048 bytes of capacity for a 4 + 12 byte body.
		ByteBuffer buffer = ByteBuffer.allocate((size * 2 * Integer.BYTES) + 1024);
		buffer = super.writeSubtype(buffer);
		
		buffer.putInt(size);
		
		if (size > 0) {
			for (Integer number : values) {
				buffer.putInt(number);
			}
		}
		
		return super.finish(buffer);
	}

}
