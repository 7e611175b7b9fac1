/*
 * Carries an int code followed by three strings, first, second and third. readBody and toBytes
 * handle the fields in the same order, and string encoding goes through the base readString and
 * writeString helpers.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class TripleStringPacket  extends BasePacket {
	
	public String first;
	public String second;
	public String third;
	
	/**
	 * Private with no setter, so it changes only in readBody; a packet that was never decoded
	 * writes 0.
	 */
	private int code;

    /*****************/
    /*** Construct ***/
    /*****************/

    public TripleStringPacket() {
        super((byte) 32);
    	
    }

    public TripleStringPacket(final byte packetType) {
        super(packetType);
    	
    }


    /**********************/
    /*** Serialization  ***/
    /**********************/

    @Override
    public final void readBody(final ByteBuffer buffer) {
    	super.readBody(buffer);
    	
    	// The code must come before the strings, because toBytes writes it there and its position
    	// is fixed while the string offsets vary with their lengths.
    	code = buffer.getInt();
    	
        first  = super.readString(buffer);
        second = super.readString(buffer);
        third  = super.readString(buffer);
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer = super.writeSubtype(buffer);
        buffer.putInt(code);
        // Each call's returned buffer is used for the next write and then for finish.
        buffer = super.writeString(buffer, first);
        buffer = super.writeString(buffer, second);
        buffer = super.writeString(buffer, third);

        return super.finish(buffer);
    }

}
