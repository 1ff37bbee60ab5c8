/*
 * Stand-in for the outside utility library com.mttk.api.util, which no registry serves:
 * only the members this project calls.
 */
package com.mttk.api.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtil {
	public static void copy(InputStream in, OutputStream out) throws IOException {
		copy(in, out, Integer.MAX_VALUE);
	}

	/** Copies at most length bytes, fewer when the input ends first. */
	public static void copy(InputStream in, OutputStream out, int length) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		while (length > 0 && (read = in.read(buffer, 0, Math.min(buffer.length, length))) >= 0) {
			out.write(buffer, 0, read);
			length -= read;
		}
	}

	/** Closes each stream that is not null, ignoring errors. */
	public static void safeClose(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			try {
				if (closeable != null) {
					closeable.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
