/*
 * Carries two strings, first then second, after the base header, using the base readString and
 * writeString for both directions.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class PairStringPacket extends BasePacket {
	
	/**
	 * Both fields are private and assigned only in readBody, so a packet that was never decoded
	 * passes null to writeString.
	 */
	private String first;
	private String second;
	
    /*****************/
    /*** Construct ***/
    /*****************/

    public PairStringPacket() {
        super((byte) 33);
    	
    }

    public PairStringPacket(final byte packetType) {
        super(packetType);
    	
    }


    /**********************/
    /*** Serialization  ***/
    /**********************/

    @Override
    public final void readBody(final ByteBuffer buffer) {
    	super.readBody(buffer);
        first  = super.readString(buffer);
        second = super.readString(buffer);
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer = super.writeSubtype(buffer);
        
        // Each returned buffer feeds the next write, keeping first ahead of second as readBody
        // expects.
        buffer = super.writeString(buffer, first);
        buffer = super.writeString(buffer, second);

        return super.finish(buffer);
    }

}
