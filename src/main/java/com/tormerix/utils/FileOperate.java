/*
 * Streams one bundled asset into a file on storage, creating its folder first.
 */
package com.tormerix.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileOperate {

	/** Copies the app's asset into dir under name, making dir if needed. */
	public static void copyFileToSD(Context context, String asset, String dir, String name) throws IOException {
		File folder = new File(dir);
		// An existing folder passes; otherwise a failed mkdirs ends the copy with an IOException
		// before any file is opened.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("can't make " + dir);
		}
		try (InputStream in = context.getAssets().open(asset);
			 OutputStream out = new FileOutputStream(new File(folder, name))) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}
}
