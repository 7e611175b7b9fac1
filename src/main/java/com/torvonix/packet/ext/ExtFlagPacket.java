/*
 * Carries no fields: toBytes writes only the base header and the subtype byte (default type 14,
 * subtype 8) into a 1024-byte buffer, and readBody does not touch the buffer.
 */
package com.torvonix.packet.ext;

import java.nio.ByteBuffer;

public final class ExtFlagPacket extends ExtBasePacket {

    /*****************/
    /*** Construct ***/
    /*****************/

    public ExtFlagPacket() {
        super((byte) 14, (byte) 8);

    }

    public ExtFlagPacket(final byte packetType, final byte subtype) {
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
