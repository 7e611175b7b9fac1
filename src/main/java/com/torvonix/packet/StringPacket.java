/*
 * Carries one string after the base header. readBody reads it through the base readString, and
 * toBytes writes it with writeString into a 1024-byte buffer before finish. The default type byte
 * is 35.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class StringPacket extends BasePacket {
	
	public String text;
	
    /*****************/
    /*** Construct ***/
    /*****************/

    public StringPacket() {
        super((byte) 35);
    	
    }

    public StringPacket(final byte packetType) {
        super(packetType);
    	
    }


    /**********************/
    /*** Serialization  ***/
    /**********************/

    @Override
    public final void readBody(final ByteBuffer buffer) {
    	super.readBody(buffer);
        text  = super.readString(buffer);
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer = super.writeSubtype(buffer);
        // The reassigned buffer is the one finish receives.
        buffer = super.writeString(buffer, text);

        return super.finish(buffer);
    }

}
