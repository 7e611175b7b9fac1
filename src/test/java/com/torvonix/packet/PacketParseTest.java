package com.torvonix.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvonix.packet.ext.ExtIndexPacket;
import com.torvonix.protocol.message.TwoIntResponse;
import com.torvonix.protocol.packet.AdditionalInfoPacket;
import com.torvonix.protocol.packet.AppStatusPacket;
import com.torvonix.protocol.packet.GameProgressPacket;
import com.torvonix.protocol.packet.ResetPacket;
import com.torvonix.protocol.packet.StatusPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The packet layer: what toBytes sends is what parse / fromBytes read back, framed as the receivers expect. */
public class PacketParseTest {

    /** Strips the 4-byte length the way the receivers do, checking that it counts the rest. */
    private static byte[] payload(byte[] frame) {
        int length = ByteBuffer.wrap(frame).getInt();
        assertEquals(frame.length - 4, length);
        return Arrays.copyOfRange(frame, 4, frame.length);
    }

    @Test
    public void inboundPacketsParseBackToTheirFields() {
        MixedPacket info = new MixedPacket();
        info.number = 1501;
        info.first = "Model|Version-1.2.3|1920,1080";
        info.second = "42";
        MixedPacket mixed = (MixedPacket) BasePacket.parse(payload(info.toBytes()));
        assertEquals(28, mixed.type);
        assertEquals(1501, mixed.number);
        assertEquals(info.first, mixed.first);
        assertEquals("42", mixed.second);

        AppStatusPacket app = new AppStatusPacket();
        app.flags = 3;
        app.capability = 6;
        app.gamepadButtons = 0x50300000;
        AppStatusPacket appBack = (AppStatusPacket) BasePacket.fromBytes(payload(app.toBytes()));
        assertEquals(3, appBack.flags);
        assertEquals(6, appBack.capability);
        assertEquals(0x50300000, appBack.gamepadButtons);

        GameProgressPacket progress = new GameProgressPacket();
        progress.progress.put(7, 40);
        progress.progress.put(9, 100);
        assertEquals(progress.progress, ((GameProgressPacket) BasePacket.parse(payload(progress.toBytes()))).progress);

        TripleListPacket installed = new TripleListPacket();
        installed.triples = new ArrayList<TripleListPacket.Triple>();
        TripleListPacket.Triple triple = new TripleListPacket.Triple();
        triple.first = 11;
        triple.second = 12;
        triple.third = 13;
        installed.triples.add(triple);
        TripleListPacket.Triple tripleBack = ((TripleListPacket) BasePacket.parse(payload(installed.toBytes()))).triples.get(0);
        assertEquals(11, tripleBack.first);
        assertEquals(12, tripleBack.second);
        assertEquals(13, tripleBack.third);

        IntStringPacket multi = new IntStringPacket();
        multi.count = 1;
        multi.text = "Réseau/192.168.1.5";
        IntStringPacket multiBack = (IntStringPacket) BasePacket.parse(payload(multi.toBytes()));
        assertEquals(1, multiBack.count);
        assertEquals("Réseau/192.168.1.5", multiBack.text);

        StatusPacket status = new StatusPacket();
        status.status = -2;
        assertEquals(-2, ((StatusPacket) BasePacket.parse(payload(status.toBytes()))).status);
    }

    @Test
    public void typesTheAppDoesNotReceiveAreRejectedWithNull() {
        assertNull(BasePacket.parse(new byte[] {99, 0, 0, 0, 1}));
        assertNull(BasePacket.fromBytes(new byte[] {99}));
        assertNull(BasePacket.parse(new byte[0]));
        // The handshake (24) is only sent, never received.
        SixStringPacket hello = new SixStringPacket();
        hello.code = 28;
        assertNull(BasePacket.parse(payload(hello.toBytes())));
        // The keep-alive reply 18 and the connect confirmation 25 carry no body but are accepted.
        assertEquals(18, BasePacket.parse(new byte[] {18}).type);
        assertTrue(BasePacket.parse(new byte[] {25}) instanceof BarePacket);
    }

    @Test
    public void framesCarryTheirLengthTypeAndSubtype() {
        // Connect confirmation and the disconnect request: the header alone.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 25}, new BarePacket().toBytes());
        assertArrayEquals(new byte[] {0, 0, 0, 1, 11}, new ResetPacket().toBytes());
        // An ext packet writes its subtype byte right after the type.
        assertArrayEquals(new byte[] {0, 0, 0, 6, 14, 1, 0, 0, 0, 0}, new ExtIndexPacket().toBytes());
        // protocol.message classes (encode / writeHeader / toByteArray) go out through toBytes.
        TwoIntResponse button = new TwoIntResponse();
        button.major = 96;
        button.minor = 1;
        byte[] frame = button.toBytes();
        assertArrayEquals(new byte[] {0, 0, 0, 9, 1, 0, 0, 0, 96, 0, 0, 0, 1}, frame);
        TwoIntResponse back = new TwoIntResponse((byte) 0);
        back.readBody(ByteBuffer.wrap(payload(frame)));
        assertEquals(1, back.type);
        assertEquals(96, back.major);
        assertEquals(1, back.minor);
    }

    @Test
    public void nullStringsAreSentAsEmptyStrings() {
        // Wi-Fi sends the handshake with every string null; the box's layout string may be absent,
        // and the Bluetooth receiver calls layout.isEmpty() on what it reads.
        AdditionalInfoPacket info = new AdditionalInfoPacket();
        info.gameKey = "com.example.game";
        AdditionalInfoPacket back = (AdditionalInfoPacket) BasePacket.parse(payload(info.toBytes()));
        assertEquals("", back.layout);
        assertEquals("com.example.game", back.gameKey);
    }
}
