/*
 * Carries two strings followed by an int, so the int sits at the end rather than ahead of the text
 * as in IntStringPacket. Both directions use the same order: firstText, secondText, number.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class StringPairPacket extends BasePacket {
	
	public String firstText;
	public String secondText;
	public int number;
	
    /*****************/
    /*** Construct ***/
    /*****************/

    public StringPairPacket() {
        super((byte) 38);
    	
    }

    public StringPairPacket(final byte packetType) {
        super(packetType);
    	
    }


    /**********************/
    /*** Serialization  ***/
    /**********************/

    @Override
    public final void readBody(final ByteBuffer buffer) {
    	super.readBody(buffer);
        firstText  = super.readString(buffer);
        secondText = super.readString(buffer);
        // The int trails the strings, so where it is read from depends on how many bytes the two
        // readString calls consume.
        number = buffer.getInt();
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer = super.writeSubtype(buffer);
        buffer = super.writeString(buffer, firstText);
        buffer = super.writeString(buffer, secondText);
        // Written after both strings to match readBody; moving it would break decoding of every
        // field.
        buffer.putInt(number);
        
        return super.finish(buffer);
    }

}
