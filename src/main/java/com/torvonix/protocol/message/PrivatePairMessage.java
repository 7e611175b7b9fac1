/*
 * Packet with default command code 39 that carries two private ints, primary then secondary; with
 * no accessors here they are set only by decode and written back by encode in that same order.
 */
package com.torvonix.protocol.message;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

public final class PrivatePairMessage extends BasePacket {
  private int primary;
  private int secondary;

  public PrivatePairMessage() {
    super((byte) 39);
  }

  public PrivatePairMessage(byte commandCode) {
    super(commandCode);
  }

  @Override
  public final void decode(ByteBuffer data) {
    super.decode(data);
    this.primary = data.getInt();
    this.secondary = data.getInt();
  }

  @Override
  public final byte[] encode() {
    ByteBuffer buffer = super.writeHeader(ByteBuffer.allocate(1024));
    buffer.putInt(this.primary);
    buffer.putInt(this.secondary);
    return super.toByteArray(buffer);
  }
}
