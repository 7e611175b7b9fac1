package com.torvonix.protocol.packet;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

/**
 * Default type 13, received from the box when the application in front changes. The body is three
 * ints: flags (bit 0 set: an application change), capability (the app's support bits) and
 * gamepadButtons (the gamepad button word).
 */
public final class AppStatusPacket extends BasePacket {

    public int flags;
    public int capability;
    public int gamepadButtons;

    public AppStatusPacket() {
        super((byte) 13);
    }

    @Override
    public final void readBody(final ByteBuffer buffer) {
        super.readBody(buffer);
        flags = buffer.getInt();
        capability = buffer.getInt();
        gamepadButtons = buffer.getInt();
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = super.writeSubtype(ByteBuffer.allocate(1024));
        buffer.putInt(flags);
        buffer.putInt(capability);
        buffer.putInt(gamepadButtons);
        return super.finish(buffer);
    }
}
