/*
 * Carries an int count followed by one string, read and written in that order. String encoding and
 * decoding go through the base readString and writeString, so the string's byte format is defined
 * there.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class IntStringPacket extends BasePacket {
	
	public int    count;
	public String text;
	
    /*****************/
    /*** Construct ***/
    /*****************/

    public IntStringPacket() {
        super((byte) 36);
    	
    }

    public IntStringPacket(final byte packetType) {
        super(packetType);
    	
    }


    /**********************/
    /*** Serialization  ***/
    /**********************/

    @Override
    public final void readBody(final ByteBuffer buffer) {
    	super.readBody(buffer);
        count = buffer.getInt();
        text  = super.readString(buffer);
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer = super.writeSubtype(buffer);
        buffer.putInt(count);
        // The buffer returned by writeString replaces the local one, so finish receives whatever
        // buffer writeString hands back.
        buffer = super.writeString(buffer, text);

        return super.finish(buffer);
    }

}
