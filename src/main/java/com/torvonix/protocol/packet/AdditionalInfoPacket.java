package com.torvonix.protocol.packet;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

/**
 * Default type 29, received from the box. The body is two strings: layout (the app's layout JSON,
 * or empty) and gameKey (the package of the application in front).
 */
public final class AdditionalInfoPacket extends BasePacket {

    public String layout;
    public String gameKey;

    public AdditionalInfoPacket() {
        super((byte) 29);
    }

    @Override
    public final void readBody(final ByteBuffer buffer) {
        super.readBody(buffer);
        layout = super.readString(buffer);
        gameKey = super.readString(buffer);
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = super.writeSubtype(ByteBuffer.allocate(1024));
        buffer = super.writeString(buffer, layout);
        buffer = super.writeString(buffer, gameKey);
        return super.finish(buffer);
    }
}
