/*
 * Packet with default command code 9 that carries three floats, x, y and z, twelve bytes after the
 * base header; decode reads them in the order encode writes them, so reordering one side breaks
 * the other.
 */
package com.torvonix.protocol.message;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

public final class Vector3Message extends BasePacket {
  public float x;
  public float y;
  public float z;

  public Vector3Message() {
    super((byte) 9);
  }

  public Vector3Message(byte commandCode) {
    super(commandCode);
  }

  @Override
  public final void decode(ByteBuffer buffer) {
    super.decode(buffer);
    this.x = buffer.getFloat();
    this.y = buffer.getFloat();
    this.z = buffer.getFloat();
  }

  @Override
  public final byte[] encode() {
    ByteBuffer buffer = super.writeHeader(ByteBuffer.allocate(1024));
    buffer.putFloat(x);
    buffer.putFloat(y);
    buffer.putFloat(z);
    return super.toByteArray(buffer);
  }
}
