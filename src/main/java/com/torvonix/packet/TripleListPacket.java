/*
 * Encodes a list of Triple records as a count followed by three big-endian ints per entry.
 * readBody rebuilds the list from the buffer on every call, and toBytes writes the entries back in
 * index order.
 */
package com.torvonix.packet;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class TripleListPacket extends BasePacket {

	/**
	 * Holds one entry's three ints. Only first is public; second and third are package-private, so
	 * code outside this package can set only first.
	 */
	public final static class Triple {
		public int first;
		int second;
		int third;
	}
	
	public ArrayList<Triple> triples = null;
	
	/*****************/
	/*** Construct ***/
	/*****************/

	public TripleListPacket() {
		super((byte) 19);
	}
	
	public TripleListPacket(final byte type) {
		super(type);
	
	}

	
	/**********************/
	/*** Serialization  ***/
	/**********************/
	
	@Override
	public final void readBody(final ByteBuffer buffer) {
		super.readBody(buffer);
		final int size = buffer.getInt();
		
		if (triples != null) {
			triples.clear();
			triples = null;
		}
		
		// A fresh list replaces any earlier one, so a reused packet keeps only newly read entries;
		// a zero or negative count leaves it empty.
		triples = new ArrayList<Triple>();
		
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				// Each entry consumes 12 bytes, read as first, second, third.
				final Triple triple = new Triple();
				triple.first = buffer.getInt();
				triple.second = buffer.getInt();
				triple.third = buffer.getInt();
				triples.add(triple);
			}
		}
	}
	
	@Override
	public final byte[] toBytes() {
		
		final int size = triples.size();
		
		// triples must be non-null. For 4 entries the capacity is 4*12 + 1024 = 1072 bytes, and
		// the body uses 4 + 48 of them.
		ByteBuffer buffer = ByteBuffer.allocate((size * 3 * Integer.BYTES) + 1024);
		buffer = super.writeSubtype(buffer);
		
		buffer.putInt(size);
		
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				buffer.putInt(triples.get(i).first);
				buffer.putInt(triples.get(i).second);
				buffer.putInt(triples.get(i).third);
			}
		}
		
		return super.finish(buffer);
	}
}
