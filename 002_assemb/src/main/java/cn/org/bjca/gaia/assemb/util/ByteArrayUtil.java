/*
 * Static byte array helpers with no state.
 */
package cn.org.bjca.gaia.assemb.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class ByteArrayUtil {

	public static boolean isEmpty(byte[] data) {
		return data == null || data.length == 0;
	}

	/**
	 * Reads the bytes as an unsigned big-endian number.
	 */
	public static BigInteger byteArray2BigInteger(byte[] data) {
		// Signum 1 forces a non-negative result, so {0xFF} gives 255, not -1; an empty array gives
		// zero.
		return new BigInteger(1, data);
	}

	public static byte[] merge(byte[]... arrays) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] array : arrays) {
			// {1} and {2, 3} give {1, 2, 3}; no arrays give an empty result.
			out.write(array, 0, array.length);
		}
		return out.toByteArray();
	}

	/**
	 * Four bytes, big-endian.
	 */
	public static byte[] intToByte(int value) {
		// For example 258 gives 00 00 01 02.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}
}
