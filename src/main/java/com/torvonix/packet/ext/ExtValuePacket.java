/*
 * Carries one int after the base header and subtype byte (type 14, subtype 6 by default).
 */
package com.torvonix.packet.ext;

import java.nio.ByteBuffer;

public final class ExtValuePacket extends ExtBasePacket {

	/**
	 * Private and set only by readBody, so an undecoded packet encodes 0.
	 */
	private int value;
	
    /*****************/
    /*** Construct ***/
    /*****************/

    public ExtValuePacket() {
        super((byte) 14, (byte) 6);

    }

    public ExtValuePacket(final byte packetType, final byte subtype) {
        super(packetType, subtype);

    }


    /**********************/
    /*** Serialization  ***/
    /**********************/

    @Override
    public final void readBody(final ByteBuffer buffer) {
        super.readBody(buffer);
        // Read from the current position, because the empty ExtBasePacket.readBody leaves the
        // header for the caller to skip.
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
