// Stand-in for the CropImage library's Util: closes a stream, ignoring errors.
package com.droid4you.util.cropimage;

import java.io.Closeable;
import java.io.IOException;

public class Util {

	public static void closeSilently(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
