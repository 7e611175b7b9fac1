/*
 * Packet with default command code 5 that carries two ints, start then end, after the base header;
 * decode reads them in the order encode writes them, so reordering one side breaks the other.
 */
package com.torvonix.protocol.message;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

public final class TwoIntRequest extends BasePacket {
  public int start;
  public int end;

  public TwoIntRequest() {
    super((byte) 5);
  }

  public TwoIntRequest(byte commandCode) {
    super(commandCode);
  }

  @Override
  public final void decode(ByteBuffer data) {
    super.decode(data);
    this.start = data.getInt();
    this.end = data.getInt();
  }

  @Override
  public final byte[] encode() {
    ByteBuffer buffer = super.writeHeader(ByteBuffer.allocate(1024));
    buffer.putInt(this.start);
    buffer.putInt(this.end);
    return super.toByteArray(buffer);
  }
}
