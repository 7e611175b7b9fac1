/*
 * Carries one string after the base header with the same layout as StringPacket; only the default
 * type byte differs (34 here). Decoding and encoding go through the base readString and
 * writeString.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class TextPacket extends BasePacket {
	
	public String text;
	
    /*****************/
    /*** Construct ***/
    /*****************/

    public TextPacket() {
        super((byte) 34);
    	
    }

    public TextPacket(final byte packetType) {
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
        
        // Whatever buffer writeString returns is passed on to finish.
        buffer = super.writeString(buffer, text);

        return super.finish(buffer);
    }

}
