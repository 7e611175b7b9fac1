package com.torvonix.packet;

import com.torvonix.protocol.packet.AdditionalInfoPacket;
import com.torvonix.protocol.packet.AppStatusPacket;
import com.torvonix.protocol.packet.GameProgressPacket;
import com.torvonix.protocol.packet.GameStatusPacket;
import com.torvonix.protocol.packet.StatusPacket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Base of every packet exchanged with the box. On the wire a packet is
 * [int32 big-endian length][type byte][body], the length counting the type byte and the body.
 * The receivers strip the length and hand [type][body] to parse / fromBytes.
 *
 * The subclasses use two names for each step, both served here: readBody / decode,
 * toBytes / encode, writeSubtype / writeHeader, finish / toByteArray. A subclass overrides either.
 */
public abstract class BasePacket {

    public byte type;

    /*****************/
    /*** Construct ***/
    /*****************/

    public BasePacket(final byte type) {
        this.type = type;
    }

    /**
     * Builds the packet a received payload ([type][body]) stands for. A type the app does not
     * receive gives null.
     */
    public static BasePacket parse(final byte[] data) {
        if (data == null || data.length < 1) {
            return null;
        }
        final BasePacket packet;
        switch (data[0]) {
            case 12: packet = new StatusPacket(); break;
            case 13: packet = new AppStatusPacket(); break;
            case 18: packet = new EmptyPacket((byte) 18); break;
            case 19: packet = new TripleListPacket(); break;
            case 20: packet = new GameProgressPacket(); break;
            case 21: packet = new GameStatusPacket(); break;
            case 22: packet = new IntArrayPacket(); break;
            case 25: packet = new BarePacket(); break;
            case 28: packet = new MixedPacket(); break;
            case 29: packet = new AdditionalInfoPacket(); break;
            case 32: packet = new TripleStringPacket(); break;
            case 35: packet = new StringPacket(); break;
            case 36: packet = new IntStringPacket(); break;
            default: return null;
        }
        packet.readBody(ByteBuffer.wrap(data));
        return packet;
    }

    public static BasePacket fromBytes(final byte[] data) {
        return parse(data);
    }

    /**********************/
    /*** Serialization  ***/
    /**********************/

    /** Reads the header (the type byte); subclasses read their body after it. */
    public void readBody(final ByteBuffer buffer) {
        decode(buffer);
    }

    public void decode(final ByteBuffer buffer) {
        type = buffer.get();
    }

    public byte[] toBytes() {
        return encode();
    }

    /** A packet without a body of its own sends the header alone. */
    public byte[] encode() {
        return finish(writeSubtype(ByteBuffer.allocate(1024)));
    }

    public ByteBuffer writeSubtype(final ByteBuffer buffer) {
        buffer.put(type);
        return buffer;
    }

    public ByteBuffer writeHeader(final ByteBuffer buffer) {
        return writeSubtype(buffer);
    }

    /** Returns what was written to the buffer, with its length in front. */
    public byte[] finish(final ByteBuffer buffer) {
        final int length = buffer.position();
        final ByteBuffer framed = ByteBuffer.allocate(Integer.BYTES + length);
        framed.putInt(length);
        framed.put(buffer.array(), buffer.arrayOffset(), length);
        return framed.array();
    }

    public byte[] toByteArray(final ByteBuffer buffer) {
        return finish(buffer);
    }

    /** A string is an int byte count followed by its UTF-8 bytes; null is sent as "". */
    public String readString(final ByteBuffer buffer) {
        final int length = buffer.getInt();
        if (length <= 0) {
            return "";
        }
        final byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public ByteBuffer writeString(final ByteBuffer buffer, final String value) {
        final byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
        return buffer;
    }
}
