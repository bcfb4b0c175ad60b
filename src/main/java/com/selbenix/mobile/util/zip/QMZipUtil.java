/*
 * Turns a compressed byte array into its raw bytes, choosing gzip or zlib from the first two
 * bytes. Any IOException, including one from a corrupt stream, is rethrown as QMZipException.
 */
package com.selbenix.mobile.util.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class QMZipUtil {
	/**
	 * Unpacks a gzip body, or a zlib (deflate) one when the gzip magic is absent.
	 */
	public static byte[] decompress(byte[] data) throws QMZipException {
		try {
			InputStream in = new ByteArrayInputStream(data);
			// 0x1f 0x8b is the gzip magic number; the mask compares the signed bytes as values
			// from 0 to 255.
			if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
				in = new GZIPInputStream(in);
			} else {
				in = new InflaterInputStream(in);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int count;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((count = in.read(buf)) > 0) {
				out.write(buf, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new QMZipException(e);
		}
	}
}
