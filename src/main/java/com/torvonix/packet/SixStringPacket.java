/*
 * Carries an int code followed by six strings in a fixed order, first through sixth. readBody and
 * toBytes process the fields in the identical sequence, and the strings are handled by the base
 * readString and writeString.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class SixStringPacket extends BasePacket {
	
	public String first;
	public String second;
	public String third;
	public String fourth;
	public String fifth;
	public String sixth;
	
	/**
	 * Written before all six strings, so its offset is fixed right after the header, while each
	 * string's offset depends on the lengths of the strings before it.
	 */
	public int    code;
	
	/*****************/
	/*** Construct ***/
	/*****************/

	public SixStringPacket() {
		super((byte) 24);
	}

	public SixStringPacket(final byte packetType) {
		super(packetType);
	}

	
	/**********************/
	/*** Serialization  ***/
	/**********************/

	@Override
	public final void readBody(final ByteBuffer buffer) {
		super.readBody(buffer);
		
		// The code is read first because toBytes puts it ahead of the strings; changing either
		// side alone shifts every later field.
		code = buffer.getInt();
		first  = super.readString(buffer);
		second = super.readString(buffer);
		third  = super.readString(buffer);
		fourth = super.readString(buffer);
		fifth  = super.readString(buffer);
		sixth  = super.readString(buffer);
	}

	@Override
	public final byte[] toBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer = super.writeSubtype(buffer);
		
		buffer.putInt(code);
		// Each writeString result is chained into the next call, so the strings land in field
		// order, first through sixth.
		buffer = super.writeString(buffer, first);
		buffer = super.writeString(buffer, second);
		buffer = super.writeString(buffer, third);
		buffer = super.writeString(buffer, fourth);
		buffer = super.writeString(buffer, fifth);
		buffer = super.writeString(buffer, sixth);

		return super.finish(buffer);
	}

}
