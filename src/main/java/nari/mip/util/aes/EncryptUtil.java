/*
 * Adds a fixed padding string to the plaintext before AES encryption and removes it from the AES
 * decryption result, so decrypt returns the text that was passed to encrypt.
 */
package nari.mip.util.aes;

public class EncryptUtil {
	//加密KEY
	public final static String KEY="mip12345mip12345";
	//加密干扰字符串
	public final static String EXTRA_TEXT = "mip12345mip12345mip12345mip12345mip12345mip12345";
	
	//加密
    public static String encrypt(String origText) throws Exception {
        // The padding is appended before encryption, so the ciphertext covers the original text
        // plus the padding.
        String encryptText = origText +EXTRA_TEXT;
        return AES.encrypt(encryptText);
    }
    //解密
    public static String decrypt(String encryptText) throws Exception {
        String content = AES.decrypt(encryptText);
	    String origText = content.replace(EXTRA_TEXT,"");
	    return origText;
    }
    //测试
    public static void main(String[] args)throws Exception{
    	// Round-trip check: encrypt a sample string, print it, then decrypt it and print the
    	// result.
    	String enStr = EncryptUtil.encrypt("cht12345");
    	System.out.println("加密后的字串是："+enStr);
    	String deStr = EncryptUtil.decrypt(enStr);
    	System.out.println("加密后的字串是："+deStr);
    	
    }
}
