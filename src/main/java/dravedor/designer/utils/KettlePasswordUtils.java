/*
 * Turns a password into a hex string by reading its bytes as one big integer and XOR-ing that with
 * a fixed decimal seed.
 */
package dravedor.designer.utils;

import java.math.BigInteger;

/**
 * Kettle数据库连接密码的加密（Kettle的双向加密，结果前加"Encrypted "即为Kettle的密码形式）
 */
public class KettlePasswordUtils {

	private static final String SEED = "0933910847463829827159347601486730416058";

	public static String encryptPassword(String password) {
		// Null or empty input returns an empty string.
		if (password == null || password.length() == 0) {
			return "";
		}
		// getBytes uses the platform default charset.
		BigInteger passwordValue = new BigInteger(password.getBytes());
		return new BigInteger(SEED).xor(passwordValue).toString(16);
	}
}
