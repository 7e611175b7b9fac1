/*
 * Encodes a list of ints as a count followed by that many big-endian ints after the base header.
 * readBody rebuilds the list on every call and toBytes writes it back in index order.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class IntArrayPacket extends BasePacket {

	public ArrayList<Integer> values = null;
	
	/*****************/
	/*** Construct ***/
	/*****************/

	public IntArrayPacket() {
		super((byte) 22);
	}
	
	public IntArrayPacket(final byte type) {
		super(type);
	
	}

	
	/**********************/
	/*** Serialization  ***/
	/**********************/
	
	@Override
	public final void readBody(final ByteBuffer buffer) {
		super.readBody(buffer);
		final int size = buffer.getInt();
		
		// Any earlier list is discarded, so a reused packet holds only the newly read values; a
		// zero or negative count leaves an empty list.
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
		
		// values must be non-null here. The capacity is 4 bytes per element plus 1024: for 5
		// values that is 1044 bytes, and the body uses 4 + 20 of them.
		final int size = values.size();
		
		ByteBuffer buffer = ByteBuffer.allocate((size * Integer.BYTES) + 1024);
		buffer = super.writeSubtype(buffer);
		
		buffer.putInt(size);
		
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				buffer.putInt(values.get(i));
			}
		}
		
		return super.finish(buffer);
	}

}
