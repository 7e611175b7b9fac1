/*
 * Carries a four-byte int followed by one flag byte after the base header, and toBytes writes them
 * in the same order that readBody reads them.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class FlagPacket extends BasePacket {
	
	public byte flag;
	
	/**
	 * Private with no setter in this class, so only readBody changes it; a new packet encodes 0
	 * here.
	 */
	private int number;
	
    /*****************/
    /*** Construct ***/
    /*****************/

    public FlagPacket() {
        super((byte) 31);
    	
    }

    public FlagPacket(final byte packetType) {
        super(packetType);
    	
    }


    /**********************/
    /*** Serialization  ***/
    /**********************/

    @Override
    public final void readBody(final ByteBuffer buffer) {
    	super.readBody(buffer);
    	
    	// The int comes before the byte, so swapping these reads would misalign both values, and
    	// toBytes must keep the same order.
    	number = buffer.getInt();
        flag = buffer.get();
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer = super.writeSubtype(buffer);
        buffer.putInt(number);
        buffer.put(flag);

        return super.finish(buffer);
    }

}
