package com.torvonix.protocol.packet;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Default type 21, received from the box: the update status of each game id. The body is an int count, then count pairs of
 * ints (game id, value).
 */
public final class GameStatusPacket extends BasePacket {

    public HashMap<Integer, Integer> statuses = new HashMap<Integer, Integer>();

    public GameStatusPacket() {
        super((byte) 21);
    }

    @Override
    public final void readBody(final ByteBuffer buffer) {
        super.readBody(buffer);
        final int size = buffer.getInt();
        statuses = new HashMap<Integer, Integer>();
        for (int i = 0; i < size; i++) {
            final int gameId = buffer.getInt();
            statuses.put(gameId, buffer.getInt());
        }
    }

    @Override
    public final byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate((statuses.size() * 2 * Integer.BYTES) + 1024);
        buffer = super.writeSubtype(buffer);
        buffer.putInt(statuses.size());
        for (Map.Entry<Integer, Integer> entry : statuses.entrySet()) {
            buffer.putInt(entry.getKey());
            buffer.putInt(entry.getValue());
        }
        return super.finish(buffer);
    }
}
