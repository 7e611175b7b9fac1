/*
 * Packet with default command code 3 that carries two ints, low then high, after the base header;
 * decode reads them in the order encode writes them, so reordering one side breaks the other.
 */
package com.torvonix.protocol.message;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

public final class LowHighMessage extends BasePacket {
  public int low;
  public int high;

  public LowHighMessage() {
    super((byte) 3);
  }

  public LowHighMessage(byte commandCode) {
    super(commandCode);
  }

  @Override
  public final void decode(ByteBuffer data) {
    super.decode(data);
    this.low = data.getInt();
    this.high = data.getInt();
  }

  @Override
  public final byte[] encode() {
    ByteBuffer buffer = super.writeHeader(ByteBuffer.allocate(1024));
    buffer.putInt(this.low);
    buffer.putInt(this.high);
    return super.toByteArray(buffer);
  }
}
