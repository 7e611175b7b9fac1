/*
 * Packet with default command code 6 that carries one flag byte after the base header; decode
 * reads the flag where encode writes it, so the two must change together.
 */
package com.torvonix.protocol.message;

import com.torvonix.packet.BasePacket;

import java.nio.ByteBuffer;

public final class ByteMessage extends BasePacket
{
  public byte flag;

  public ByteMessage()
  {
    super((byte)6);
  }

  public ByteMessage(byte commandCode)
  {
    super(commandCode);
  }

  @Override
  public final void decode(ByteBuffer buffer)
  {
    super.decode(buffer);
    this.flag = buffer.get();
  }

  @Override
  public final byte[] encode()
  {
    ByteBuffer localBuffer = super.writeHeader(ByteBuffer.allocate(1024));
    localBuffer.put(this.flag);
    return super.toByteArray(localBuffer);
  }
}
