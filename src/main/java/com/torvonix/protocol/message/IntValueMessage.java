/*
 * Packet with default command code 27 that carries one int, count, after the base header; encode
 * writes it into a 1024-byte buffer and decode reads it back from the same position.
 */
package com.torvonix.protocol.message;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

public final class IntValueMessage extends BasePacket {
  public int count;

  public IntValueMessage() {
    super((byte) 27);
  }

  public IntValueMessage(byte commandCode) {
    super(commandCode);
  }

  @Override
  public final void decode(ByteBuffer data) {
    super.decode(data);
    this.count = data.getInt();
  }

  @Override
  public final byte[] encode() {
    ByteBuffer buffer = super.writeHeader(ByteBuffer.allocate(1024));
    buffer.putInt(this.count);
    return super.toByteArray(buffer);
  }
}
