/*
 * Packet with default command code 2 that carries two ints, offsetX then offsetY, after the base
 * header; decode reads them in the order encode writes them, so reordering one side breaks the
 * other.
 */
package com.torvonix.protocol.message;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

public final class OffsetMessage extends BasePacket {
  public int offsetX;
  public int offsetY;

  public OffsetMessage() {
    super((byte) 2);
  }

  public OffsetMessage(byte commandCode) {
    super(commandCode);
  }

  @Override
  public final void decode(ByteBuffer buffer) {
    super.decode(buffer);
    this.offsetX = buffer.getInt();
    this.offsetY = buffer.getInt();
  }

  @Override
  public final byte[] encode() {
    ByteBuffer buffer = super.writeHeader(ByteBuffer.allocate(1024));
    buffer.putInt(this.offsetX);
    buffer.putInt(this.offsetY);
    return super.toByteArray(buffer);
  }
}
