/*
 * No body fields: encoding is only the base header followed by the subtype byte (9 by default,
 * under type 14). Since ExtBasePacket.readBody consumes nothing, decoding leaves the buffer
 * position untouched.
 */
package com.torvonix.packet.ext;

import java.nio.ByteBuffer;

public final class ExtBlankPacket extends ExtBasePacket {

    /*****************/
    /*** Construct ***/
    /*****************/

    public ExtBlankPacket() {
        super((byte) 14, (byte) 9);

    }

    public ExtBlankPacket(final byte packetType, final byte subtype) {
        super(packetType, subtype);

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
