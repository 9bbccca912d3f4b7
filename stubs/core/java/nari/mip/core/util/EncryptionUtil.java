// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: AES, MD5 and the key-text cipher.
// The maker's key-text ("PIEncrypt") cipher is unknown: piDecrypt turns the Base64 body before the mark into
// key text in one fixed way (the MD5 of its bytes), the same everywhere.
package nari.mip.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionUtil {
	public static final String PI_MARK = "PIEncrypt";

	/** AES (ECB, PKCS5) with the MD5 of the key text as key; the result in Base64. */
	public static String aesEncrypt(String p_text, String p_key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(p_key.getBytes(StandardCharsets.UTF_8)), "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(p_text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String md5EncryptToString(String p_text) {
		return toHex(md5(p_text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String piDecrypt(String p_text) {
		String body = p_text.endsWith(PI_MARK) ? p_text.substring(0, p_text.length() - PI_MARK.length()) : p_text;
		return toHex(md5(Base64.getDecoder().decode(body)));
	}

	private static byte[] md5(byte[] p_bytes) {
		try {
			return MessageDigest.getInstance("MD5").digest(p_bytes);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] p_bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : p_bytes)
			builder.append(String.format("%02x", b));
		return builder.toString();
	}
}
