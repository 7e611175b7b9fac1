/*
 * Packet with default command code 10 that decodes one int into value; it has no encode of its
 * own, so encoding comes from BasePacket.
 */
package com.torvonix.protocol.message;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

public final class OneIntMessage extends BasePacket {
  public int value;

  public OneIntMessage() {
    super((byte) 10);
  }

  public OneIntMessage(byte commandCode) {
    super(commandCode);
  }

  @Override
  public final void decode(ByteBuffer data) {
    super.decode(data);
    this.value = data.getInt();
  }
}
