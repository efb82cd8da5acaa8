/*
 * GZIP-compresses the UTF-8 bytes of a string into an in-memory byte array.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.exception.ERPException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串压缩（GZIP），用于向客户端传输大段XML
 */
public class ZipUtil {

	/**
	 * 以UTF-8编码压缩字符串
	 */
	public static byte[] compress(String text) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// try-with-resources closes the GZIP stream before toByteArray runs; closing writes the
		// trailer, so reading the buffer earlier would give incomplete data.
		try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ERPException(e);
		}
		return output.toByteArray();
	}
}
