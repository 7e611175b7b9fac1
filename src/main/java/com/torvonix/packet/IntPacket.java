/*
 * Carries a single int after the base header: readBody reads it with getInt and toBytes writes it
 * with putInt into a 1024-byte buffer, which is big-endian by ByteBuffer default.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class IntPacket extends BasePacket {
	
	/**
	 * Private and set only by readBody, so a freshly constructed packet encodes 0.
	 */
	private int value;

    /*****************/
    /*** Construct ***/
    /*****************/

    public IntPacket() {
        super((byte) 37);
    	
    }

    public IntPacket(final byte packetType) {
        super(packetType);
    	
    }


    /**********************/
    /*** Serialization  ***/
    /**********************/

    @Override
    public final void readBody(final ByteBuffer buffer) {
    	super.readBody(buffer);
        value = buffer.getInt();
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer = super.writeSubtype(buffer);
        buffer.putInt(value);

        return super.finish(buffer);
    }

}
