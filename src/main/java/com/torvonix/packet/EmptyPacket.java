/*
 * No fields of its own: encoding is only the base header in a 1024-byte buffer passed to finish,
 * and decoding reads nothing beyond the base class. The default type byte is 7.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class EmptyPacket extends BasePacket {

	/*****************/
	/*** Construct ***/
	/*****************/

	public EmptyPacket() {
		super((byte) 7);
	}
	
	public EmptyPacket(final byte type) {
		super(type);
	
	}

	
	/**********************/
	/*** Serialization  ***/
	/**********************/
	
	@Override
	public final void readBody(final ByteBuffer buffer) {
		super.readBody(buffer);
		
	}
	
	@Override
	public final byte[] toBytes() {
		
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer = super.writeSubtype(buffer);
		
		return super.finish(buffer);
	}

	
}
