/*
 * Carries one int offset after the base header and subtype byte (type 14, subtype 7 by default).
 */
package com.torvonix.packet.ext;

import java.nio.ByteBuffer;

public final class ExtOffsetPacket extends ExtBasePacket {

	/**
	 * Private with no setter, so only readBody changes it; a new packet writes 0.
	 */
	private int offset;
	
    /*****************/
    /*** Construct ***/
    /*****************/

    public ExtOffsetPacket() {
        super((byte) 14, (byte) 7);

    }

    public ExtOffsetPacket(final byte packetType, final byte subtype) {
        super(packetType, subtype);

    }


    /**********************/
    /*** Serialization  ***/
    /**********************/

    @Override
    public final void readBody(final ByteBuffer buffer) {
        super.readBody(buffer);
        // No header is consumed before this read, so the buffer must already be positioned at the
        // body.
        offset = buffer.getInt();
        
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer = super.writeSubtype(buffer);
        
        buffer.putInt(offset);

        return super.finish(buffer);
    }
	
}
