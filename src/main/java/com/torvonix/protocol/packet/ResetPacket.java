package com.torvonix.protocol.packet;

import com.torvonix.packet.BasePacket;

/**
 * Default type 11: the disconnect request each transport sends to the box before it closes the
 * link. It has no body.
 */
public final class ResetPacket extends BasePacket {

    public ResetPacket() {
        super((byte) 11);
    }
}
