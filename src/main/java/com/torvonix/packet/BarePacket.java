/*
 * Header-only packet: toBytes writes just what the base writeSubtype puts into a 1024-byte buffer
 * and hands it to finish, and readBody defers to the base class, so the only data carried is the
 * type byte (25 by default).
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;

public final class BarePacket extends BasePacket {
	
	
    /*****************/
    /*** Construct ***/
    /*****************/

    public BarePacket() {
        super((byte) 25);
    	
    }

    public BarePacket(final byte packetType) {
        super(packetType);
    	
    }


    /**********************/
    /*** Serialization  ***/
    /**********************/

    @Override
    public final void readBody(final ByteBuffer buffer) {
    	super.readBody(buffer);
        
    }

    @Override
    public final byte[] toBytes() {
    	 ByteBuffer buffer = ByteBuffer.allocate(1024);
    	 buffer = super.writeSubtype(buffer);
    	
        return super.finish(buffer);
    }

}
