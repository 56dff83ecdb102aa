/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.tools;

import com.syrodex.poc.utils.ConfigParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/** While on, copies standard output and error of the process into LOG_FILEPATH/system.log. */
public class LogSystem {
	private static PrintStream out, err;
	private static OutputStream file;

	public static synchronized void startLogFile() {
		if (file != null) return;
		try {
			File dir = new File(ConfigParam.LOG_FILEPATH);
			dir.mkdirs();
			file = new FileOutputStream(new File(dir, "system.log"), true);
		} catch (IOException e) {
			Log.exception("LogSystem", e);
			return;
		}
		out = System.out;
		err = System.err;
		System.setOut(new PrintStream(new Tee(out), true));
		System.setErr(new PrintStream(new Tee(err), true));
	}

	public static synchronized void stopLogFile() {
		if (file == null) return;
		System.setOut(out);
		System.setErr(err);
		try {
			file.close();
		} catch (IOException e) {
		}
		file = null;
	}

	/** Writes to the original stream and to the file. */
	private static class Tee extends OutputStream {
		private final OutputStream first;

		Tee(OutputStream first) {
			this.first = first;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			first.write(b, off, len);
			synchronized (LogSystem.class) {
				if (file != null) file.write(b, off, len);
			}
		}
	}
}
