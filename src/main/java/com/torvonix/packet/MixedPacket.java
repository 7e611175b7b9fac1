/*
 * Carries three ints (header, number, trailer) followed by two strings. readBody and toBytes walk
 * the same sequence, so a round trip restores all five fields, and the string format comes from
 * the base helpers.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class MixedPacket extends BasePacket {
	
	public String first;
	public String second;
	
	public int number;
	
	/**
	 * Both are private with no setter here, so they change only through readBody and are echoed
	 * back unchanged by toBytes.
	 */
	private int  header;
	private int  trailer;
	
    /*****************/
    /*** Construct ***/
    /*****************/

    public MixedPacket() {
        super((byte) 28);
    	
    }

    public MixedPacket(final byte packetType) {
        super(packetType);
    	
    }


    /**********************/
    /*** Serialization  ***/
    /**********************/

    @Override
    public final void readBody(final ByteBuffer buffer) {
    	super.readBody(buffer);
        // Must mirror toBytes: three ints in this order, then first and second.
        header  = buffer.getInt();
		number  = buffer.getInt();
        trailer = buffer.getInt();
        
        first  = super.readString(buffer);
        second = super.readString(buffer);
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer = super.writeSubtype(buffer);
        
        buffer.putInt(header);
        buffer.putInt(number);
        buffer.putInt(trailer);
        
        buffer = super.writeString(buffer, first);
        buffer = super.writeString(buffer, second);

        return super.finish(buffer);
    }

}
