package global.utility;

/**
 * Standard Base64 without line breaks, so the bytes can travel in JSON.
 */
public class Base64 {
	public static String encode(byte[] data) {
		// NO_WRAP leaves out line breaks; decode takes the same flag.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
	}
}
