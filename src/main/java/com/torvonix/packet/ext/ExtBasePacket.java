package com.torvonix.packet.ext;

import com.torvonix.packet.BasePacket;
import java.nio.ByteBuffer;

/**
 * Base for packets that append a subtype byte after the BasePacket output. Subclasses write their
 * own body after that byte.
 */
public class ExtBasePacket extends BasePacket {

    private byte subtype;

    /*****************/
    /*** Construct ***/
    /*****************/

    public ExtBasePacket(final byte packetType, final byte subtype) {
        super(packetType);

        this.subtype = subtype;
    }
	
	
    /**********************/
    /*** Serialization  ***/
    /**********************/
	
	// Intentionally reads nothing from the buffer.
	@Override
    public void readBody(final ByteBuffer buffer) {
    }

    // Writes the base header followed by the subtype byte.
    @Override
    public final ByteBuffer writeSubtype(final ByteBuffer buffer) {
        // A null buffer is passed back as null, and no subtype byte is written.
        if (buffer == null) return null;

        super.writeSubtype(buffer);
        buffer.put(subtype);

        return buffer;
    }
	
}
