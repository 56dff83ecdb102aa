package com.syrodex.poc.httpserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syrodex.poc.utils.ConfigParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import org.zoolu.tools.Log;

/**
 * Diagnosis service: while it runs, a small HTTP server on ConfigParam.HTTP_SERVER_PORT lists the
 * files under ConfigParam.LOG_FILEPATH (logs and recordings) and serves each of them.
 */
public class HttpServerService extends Service {
	private static final String TAG = "HttpServerService";
	private ServerSocket serverSocket;
	private Thread thread;

	@Override
	public void onCreate() {
		super.onCreate();
		// If the port cannot be bound, the service runs without server or thread; onDestroy copes
		// with both being null.
		try {
			serverSocket = new ServerSocket(ConfigParam.HTTP_SERVER_PORT);
		} catch (IOException e) {
			Log.exception(TAG, e);
			return;
		}
		// The thread keeps its own copy because onDestroy sets serverSocket to null.
		final ServerSocket server = serverSocket;
		Log.info(TAG, "listening on port " + server.getLocalPort());
		thread = new Thread(TAG) {
			public void run() {
				// Closing the socket in onDestroy makes accept() throw; isClosed then ends the
				// loop and keeps that exception out of the log.
				while (!server.isClosed()) {
					// Each connection is closed after one response, matching Connection: close.
					try (Socket socket = server.accept()) {
						serve(socket);
					} catch (IOException e) {
						if (!server.isClosed()) Log.exception(TAG, e);
					}
				}
			}
		};
		thread.start();
	}

	@Override
	public void onDestroy() {
		try {
			if (serverSocket != null) serverSocket.close();
			// the port is free only once the thread has left accept()
			if (thread != null) thread.join(1000);
		} catch (IOException | InterruptedException e) {
			Log.exception(TAG, e);
		}
		serverSocket = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Answers one request: a folder gives the list of its files, a file its content. */
	private void serve(Socket socket) throws IOException {
		// Only the request line is read; the headers are ignored.
		String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
		if (line == null) return;
		String[] parts = line.split(" ");
		// "GET /a/b.log HTTP/1.0" gives "/a/b.log" with percent escapes decoded, and '+' becomes a
		// space; a line without a path gives the root.
		String path = URLDecoder.decode(parts.length > 1 ? parts[1] : "/", "UTF-8");
		File root = new File(ConfigParam.LOG_FILEPATH).getAbsoluteFile();
		File file = new File(root, path);
		OutputStream out = socket.getOutputStream();
		if (!file.exists()) {
			byte[] body = "Not Found".getBytes("UTF-8");
			head(out, "404 Not Found", "text/plain", body.length);
			out.write(body);
		} else if (file.isDirectory()) {
			StringBuilder html = new StringBuilder("<html><body><ul>\n");
			list(root, file, html);
			byte[] body = html.append("</ul></body></html>\n").toString().getBytes("UTF-8");
			head(out, "200 OK", "text/html; charset=UTF-8", body.length);
			out.write(body);
		} else {
			// Content-Length is the file length taken before the copy starts.
			head(out, "200 OK", "application/octet-stream", file.length());
			try (InputStream in = new FileInputStream(file)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			}
		}
		out.flush();
	}

	/** Writes the status line and the headers of a response. */
	private static void head(OutputStream out, String status, String type, long length) throws IOException {
		// HTTP/1.0 headers end with an empty CRLF line.
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
				+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
	}

	/** Adds a link to every file under dir, with its path from root. */
	private static void list(File root, File dir, StringBuilder html) {
		File[] files = dir.listFiles();
		// A folder that cannot be listed is skipped.
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) {
				// Folders themselves get no entry; only files at any depth are listed.
				list(root, f, html);
			} else {
				// root/sub/x.log gives "sub/x.log", linked as "/sub/x.log".
				String name = root.toURI().relativize(f.toURI()).getPath();
				html.append("<li><a href=\"/").append(name).append("\">").append(name).append("</a> ")
						.append(f.length()).append("</li>\n");
			}
		}
	}
}
