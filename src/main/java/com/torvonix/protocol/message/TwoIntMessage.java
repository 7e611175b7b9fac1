/*
 * Packet with default command code 4 that carries two ints, first then second, after the base
 * header; decode reads them in the order encode writes them, so reordering one side breaks the
 * other.
 */
package com.torvonix.protocol.message;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

public final class TwoIntMessage extends BasePacket {
  public int first;
  public int second;

  public TwoIntMessage() {
    super((byte) 4);
  }

  public TwoIntMessage(byte commandCode) {
    super(commandCode);
  }

  @Override
  public final void decode(ByteBuffer data) {
    super.decode(data);
    this.first = data.getInt();
    this.second = data.getInt();
  }

  @Override
  public final byte[] encode() {
    ByteBuffer buffer = super.writeHeader(ByteBuffer.allocate(1024));
    buffer.putInt(this.first);
    buffer.putInt(this.second);
    return super.toByteArray(buffer);
  }
}
