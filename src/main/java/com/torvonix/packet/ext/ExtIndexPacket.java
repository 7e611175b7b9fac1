/*
 * Carries one int index after the base header and subtype byte (type 14, subtype 1 by default).
 */
package com.torvonix.packet.ext;

import java.nio.ByteBuffer;

public final class ExtIndexPacket extends ExtBasePacket {

	private int index;

	/*****************/
	/*** Construct ***/
	/*****************/

	public ExtIndexPacket() {
		super((byte) 14, (byte) 1);

	}

	public ExtIndexPacket(final byte type, final byte subtype) {
		super(type, subtype);

	}

	
	/**********************/
	/*** Serialization  ***/
	/**********************/

	@Override
	public final void readBody(final ByteBuffer buffer) {
		super.readBody(buffer);
		// Read from the buffer's current position, since ExtBasePacket.readBody consumes nothing
		// before it.
		index = buffer.getInt();
	}

	@Override
	public final byte[] toBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer = super.writeSubtype(buffer);

		buffer.putInt(this.index);

		return super.finish(buffer);
	}
}
