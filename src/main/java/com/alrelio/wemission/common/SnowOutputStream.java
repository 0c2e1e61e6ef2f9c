/*
 * Builds a little-endian binary message in a byte array that doubles in size as needed. Callers
 * write a 4-byte placeholder first, then the fields, then call setHeader to store the payload
 * length there, and send the first getBufSize() bytes of getBuf().
 */
package com.alrelio.wemission.common;

import java.io.UnsupportedEncodingException;

public class SnowOutputStream {
	
	/**
	 * The backing array is often longer than the data; index is both the write position and the
	 * number of bytes written.
	 */
	private byte[] buf = null;
	private int index = 0;
	
	public SnowOutputStream() {
		buf = new byte[64];
		index = 0;
	}
	
	/**
	 * Stores index - 4 little-endian in bytes 0 to 3; for example, 4 + 2 + 4 bytes written give
	 * length 6. Returns false and changes nothing when fewer than 4 bytes exist.
	 */
	public boolean setHeader() {
		boolean result = false;
		
		if (index >= 4) {
			final int len = index - 4;
			
			buf[0] = (byte)(len & 0xff);
			buf[1] = (byte)((len >> 8) & 0xff);
			buf[2] = (byte)((len >> 16) & 0xff);
			buf[3] = (byte)((len >> 24) & 0xff);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Doubles the array, copying the first index bytes, until index + len fits.
	 */
	public void enough(int len) {
		while(index + len > buf.length) {
			byte[] b = new byte[buf.length << 1];
			
			for(int i = 0; i < index; ++i) {
				b[i] = buf[i];
			}
			
			buf = b;
		}
	}
	
	/**
	 * Returns the live array, not a copy; only the first getBufSize() bytes are valid.
	 */
	public byte[] getBuf() {
		return buf;
	}
	
	public int getBufSize() {
		return index;
	}
	
	public void writeBuf(byte[] b, int off, int len) {
		enough(index + len);
		
		for(int i = off; i < off + len; ++i) {
			buf[index++] = b[i];
		}
	}
	
	public void writeByte(byte v) {
		enough(index + 1);
		
		buf[index++] = v;
	}
	
	public void writeUnsignedByte(short v) {
		enough(index + 1);
		
		buf[index++] = (byte)(v & 0xFF);
	}
	
	/**
	 * Least significant byte first, as in every multi-byte write here.
	 */
	public void writeShort(short v) {
		enough(index + 2);
		
		buf[index++] = (byte)(v & 0xFF);
		buf[index++] = (byte)((v >> 8) & 0xFF);
	}
	
	public void writeUnsignedShort(int v) {
		enough(index + 2);
		
		buf[index++] = (byte)(v & 0xFF);
		buf[index++] = (byte)((v >> 8) & 0xFF);
	}
	
	public void writeInt(int v) {
		enough(index + 4);
		
		buf[index++] = (byte)(v & 0xFF);
		buf[index++] = (byte)((v >> 8) & 0xFF);
		buf[index++] = (byte)((v >> 16) & 0xFF);
		buf[index++] = (byte)((v >> 24) & 0xFF);
	}
	
	public void writeUnsignedInt(long v) {
		enough(index + 4);
		
		buf[index++] = (byte)(v & 0xFF);
		buf[index++] = (byte)((v >> 8) & 0xFF);
		buf[index++] = (byte)((v >> 16) & 0xFF);
		buf[index++] = (byte)((v >> 24) & 0xFF);
	}
	
	public void writeLong(long v) {
		enough(index + 8);
		
		buf[index++] = (byte)(v & 0xFF);
		buf[index++] = (byte)((v >> 8) & 0xFF);
		buf[index++] = (byte)((v >> 16) & 0xFF);
		buf[index++] = (byte)((v >> 24) & 0xFF);
		buf[index++] = (byte)((v >> 32) & 0xFF);
		buf[index++] = (byte)((v >> 40) & 0xFF);
		buf[index++] = (byte)((v >> 48) & 0xFF);
		buf[index++] = (byte)((v >> 56) & 0xFF);
	}
	
	public void writeUnsingedLong(long v) {
		enough(index + 8);
		
		buf[index++] = (byte)(v & 0xFF);
		buf[index++] = (byte)((v >> 8) & 0xFF);
		buf[index++] = (byte)((v >> 16) & 0xFF);
		buf[index++] = (byte)((v >> 24) & 0xFF);
		buf[index++] = (byte)((v >> 32) & 0xFF);
		buf[index++] = (byte)((v >> 40) & 0xFF);
		buf[index++] = (byte)((v >> 48) & 0xFF);
		buf[index++] = (byte)((v >> 56) & 0xFF);
	}
	
	/**
	 * Writes the IEEE 754 bit pattern of v through writeInt.
	 */
	public void writeFloat(float v)
	{		
		enough(index + 4);
		
		int value = Float.floatToIntBits(v);
        
		writeInt(value);
	}
	
	public void writeDouble(double v)
	{		
		enough(index + 8);
		
		long value = Double.doubleToLongBits(v);
        
		writeLong(value);
	}
	
	/**
	 * Writes a 2-byte little-endian byte count, then the UTF-8 bytes; "ab" becomes 02 00 61 62,
	 * and an empty string writes only 00 00.
	 */
	public void writeString(String v) {		
		try {
			byte[] data = v.getBytes("utf-8");
			
			writeUnsignedShort(data.length);
			
			writeBuf(data, 0, data.length);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
