/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.tools;

import com.syrodex.poc.utils.ConfigParam;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Static log to standard output and, after startLogFile(), to LOG_FILEPATH/poc.log. */
public class Log {
	private static File file = null;

	public static void debug(String tag, String msg) {
		if (ConfigParam.LOG_DEBUG) print("D", tag, msg);
	}

	public static void info(String tag, String msg) {
		print("I", tag, msg);
	}

	public static void error(String tag, String msg) {
		print("E", tag, msg);
	}

	public static void exception(String tag, Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		print("E", tag, sw.toString());
	}

	/** Appends every later line to LOG_FILEPATH/poc.log. */
	public static synchronized void startLogFile() {
		File dir = new File(ConfigParam.LOG_FILEPATH);
		dir.mkdirs();
		file = new File(dir, "poc.log");
	}

	private static synchronized void print(String level, String tag, String msg) {
		String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + "/" + tag + ": " + msg;
		System.out.println(line);
		if (file == null) return;
		// the file starts afresh once it passes LOG_MAXSIZE kilobytes
		boolean append = file.length() <= ConfigParam.LOG_MAXSIZE * 1024L;
		try (FileWriter w = new FileWriter(file, append)) {
			w.write(line + "\n");
		} catch (IOException e) {
			// the log must never break its caller
		}
	}
}
