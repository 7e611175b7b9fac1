/*
 * Carries three ints, left, middle and right, after the base header and subtype byte (type 14,
 * subtype 2 by default). Both directions use that order.
 */
package com.torvonix.packet.ext;

import java.nio.ByteBuffer;

public final class ExtTripleIntPacket extends ExtBasePacket {

	private int left, middle, right;

	/*****************/
	/*** Construct ***/
	/*****************/

	public ExtTripleIntPacket() {
		super((byte) 14, (byte) 2);
	}

	public ExtTripleIntPacket(final byte packetType, final byte subtype) {
		super(packetType, subtype);
	}

	
	/**********************/
	/*** Serialization  ***/
	/**********************/

	@Override
	public final void readBody(final ByteBuffer buffer) {
		super.readBody(buffer);

		// ExtBasePacket.readBody reads nothing, so these three getInt calls take 12 bytes from the
		// current position, which must already be past the header.
		left   = buffer.getInt();
		middle = buffer.getInt();
		right  = buffer.getInt();
	}

	@Override
	public final byte[] toBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer = super.writeSubtype(buffer);

		buffer.putInt(left);
		buffer.putInt(middle);
		buffer.putInt(right);

		return super.finish(buffer);
	}

}
