package com.torvonix.protocol.packet;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Default type 20, received from the box: the installation progress in percent of each game id. The body is an int count, then count pairs of
 * ints (game id, value).
 */
public final class GameProgressPacket extends BasePacket {

    public HashMap<Integer, Integer> progress = new HashMap<Integer, Integer>();

    public GameProgressPacket() {
        super((byte) 20);
    }

    @Override
    public final void readBody(final ByteBuffer buffer) {
        super.readBody(buffer);
        final int size = buffer.getInt();
        progress = new HashMap<Integer, Integer>();
        for (int i = 0; i < size; i++) {
            final int gameId = buffer.getInt();
            progress.put(gameId, buffer.getInt());
        }
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate((progress.size() * 2 * Integer.BYTES) + 1024);
        buffer = super.writeSubtype(buffer);
        buffer.putInt(progress.size());
        for (Map.Entry<Integer, Integer> entry : progress.entrySet()) {
            buffer.putInt(entry.getKey());
            buffer.putInt(entry.getValue());
        }
        return super.finish(buffer);
    }
}
