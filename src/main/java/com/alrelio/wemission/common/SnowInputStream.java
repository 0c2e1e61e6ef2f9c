/*
 * Reads little-endian primitives and length-prefixed UTF-8 strings from a byte array through one
 * shared cursor, index, so values must be read in the order they were written. remain reports size
 * minus index; the read methods index buf directly and do not consult size.
 */
package com.alrelio.wemission.common;

import java.io.UnsupportedEncodingException;

public class SnowInputStream {
	private byte[] buf = null;
	private int size = 0;
	private int index = 0;

	public SnowInputStream(byte[] buf, int size) {
		this.buf = buf;
		this.size = size;
	}

	public byte[] readBytes(int size) {
		byte[] _buf = new byte[size];
		for (int i = 0; i < size; i++)
			_buf[i] = buf[index++];
		return _buf;
	}

	public int remain() {
		return size - index;
	}

	public byte readByte() {
		return buf[index++];
	}

	public short readUnsignedByte() {
		short v = 0;
		v = (short) (buf[index++] & 0xFF);
		return v;
	}

	public short readShort() {
		short v = 0;
		v = (short) (buf[index++] & 0xFF);
		// Low byte first: bytes 0x34, 0x12 give 0x1234. The mask trims the sign-extended shift of
		// the high byte to bits 8 to 15.
		v = (short) (v | (buf[index++] << 8) & 0xFF00);
		return v;
	}

	public int readUnsignedShort() {
		int v = 0;
		v = buf[index++] & 0xFF;
		v = v | (buf[index++] << 8) & 0xFF00;
		return v;
	}

	public int readInt() {
		int v = 0;
		v = buf[index++] & 0xFF;
		v = v | (buf[index++] << 8) & 0xFF00;
		v = v | (buf[index++] << 16) & 0x00FF0000;
		// Example: four 0xFF bytes give -1.
		v = v | (buf[index++] << 24) & 0xFF000000;
		return v;
	}

	public long readUnsignedInt() {
		long v = 0;
		v = buf[index++] & 0xFF;
		v = v | (buf[index++] << 8) & 0xFF00;
		v = v | (buf[index++] << 16) & 0x00FF0000;
		// Widening to long before the shift keeps bit 31 from acting as a sign bit, so four 0xFF
		// bytes give 4294967295 instead of -1.
		v = v | ((long) buf[index++] << 24) & 0xFF000000l;
		return v;
	}

	public long readLong() {
		long v = 0;
		v = buf[index++] & 0xFF;
		v = v | (buf[index++] << 8) & 0xFF00;
		v = v | (buf[index++] << 16) & 0x00FF0000;
		// From the fourth byte on, each byte is widened to long first, so shifts of 32 and more
		// land in the right bits instead of wrapping as int shifts do.
		v = v | ((long) buf[index++] << 24) & 0xFF000000l;
		v = v | ((long) buf[index++] << 32) & 0xFF00000000l;
		v = v | ((long) buf[index++] << 40) & 0xFF0000000000l;
		v = v | ((long) buf[index++] << 48) & 0xFF000000000000l;
		v = v | ((long) buf[index++] << 56) & 0xFF00000000000000l;
		return v;
	}

	public long readUnsignedLong() {
		long v = 0;
		v = buf[index++] & 0xFF;
		v = v | (buf[index++] << 8) & 0xFF00;
		v = v | (buf[index++] << 16) & 0x00FF0000;
		v = v | ((long) buf[index++] << 24) & 0xFF000000l;
		v = v | ((long) buf[index++] << 32) & 0xFF00000000l;
		v = v | ((long) buf[index++] << 40) & 0xFF0000000000l;
		v = v | ((long) buf[index++] << 48) & 0xFF000000000000l;
		v = v | ((long) buf[index++] << 56) & 0xFF00000000000000l;
		return v;
	}

	public float readFloat() {
		int v = readInt();
		// Reinterprets the four bytes as IEEE 754 bits; this is not a numeric conversion.
		return Float.intBitsToFloat(v);
	}

	public double readDouble() {
		long v = readLong();
		return Double.longBitsToDouble(v);
	}

	public String readString() {
		// Two-byte unsigned length prefix, so a string holds at most 65535 bytes.
		int len = readUnsignedShort();
		byte[] _buf = readBytes(len);
		try {
			return new String(_buf, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if the platform lacked UTF-8.
		return null;
	}
}
