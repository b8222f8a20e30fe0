package util;

import java.util.Base64;

/**
 * URL-safe Base64 without padding, the encoding of the app's protocol and data files.
 */
public class ByteEncoder {
	public static String encode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	/**
	 * Reverses encode; whitespace is ignored and padding accepted.
	 */
	public static byte[] decode(String text) {
		return Base64.getUrlDecoder().decode(text.replaceAll("\\s", ""));
	}
}
