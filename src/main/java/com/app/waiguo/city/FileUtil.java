/*
 * Reads a whole asset file into a string. It copies the file in 4 KB chunks into an in-memory
 * buffer and decodes the bytes as UTF-8 at the end.
 */
package com.app.waiguo.city;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/** The whole text (UTF-8) of an asset file, or null when it cannot be read. */
	public static String readAssets(Context context, String fileName) {
		try {
			InputStream in = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// Decoding once at the end keeps a multi-byte character from being split across chunk
			// borders.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
