/*
 * Packet with default command code 1 that carries two ints, major then minor, after the base
 * header; decode reads them in the order encode writes them, so reordering one side breaks the
 * other.
 */
package com.torvonix.protocol.message;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

public final class TwoIntResponse extends BasePacket {
  public int major;
  public int minor;

  public TwoIntResponse() {
    super((byte) 1);
  }

  public TwoIntResponse(byte commandCode) {
    super(commandCode);
  }

  @Override
  public final void decode(ByteBuffer data) {
    super.decode(data);
    this.major = data.getInt();
    this.minor = data.getInt();
  }

  @Override
  public final byte[] encode() {
    ByteBuffer buffer = super.writeHeader(ByteBuffer.allocate(1024));
    buffer.putInt(this.major);
    buffer.putInt(this.minor);
    return super.toByteArray(buffer);
  }
}
