/*
 * Encrypts and decrypts text with AES under the key in EncryptUtil.KEY, carrying the ciphertext as
 * Base64 text. Both public methods build a fresh cipher in the needed mode, so no cipher state is
 * shared between calls.
 */
package nari.mip.util.aes;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * AES 加密、解密，密钥为 {@link EncryptUtil#KEY}。
 */
public class AES {
	//加密
	public static String encrypt(String p_text) throws Exception {
		// The UTF-8 bytes are encrypted, and the result is Base64 encoded with NO_WRAP, so the
		// text has no line breaks.
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(p_text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	//解密
	public static String decrypt(String p_text) throws Exception {
		// This reverses encrypt: the Base64 text is decoded with the same NO_WRAP flag, decrypted,
		// and read back as UTF-8.
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(p_text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int p_mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key is the UTF-8 bytes of the key string, and AES accepts only 16, 24 or 32 bytes,
		// so init throws on any other length.
		cipher.init(p_mode, new SecretKeySpec(EncryptUtil.KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher;
	}
}
