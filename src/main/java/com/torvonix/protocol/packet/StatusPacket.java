package com.torvonix.protocol.packet;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

/**
 * Default type 12, received from the box. The body is one int status; below -1 means the box's
 * service is not ready.
 */
public final class StatusPacket extends BasePacket {

    public int status;

    public StatusPacket() {
        super((byte) 12);
    }

    @Override
    public final void readBody(final ByteBuffer buffer) {
        super.readBody(buffer);
        status = buffer.getInt();
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = super.writeSubtype(ByteBuffer.allocate(1024));
        buffer.putInt(status);
        return super.finish(buffer);
    }
}
