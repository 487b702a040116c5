package com.torsaza.framework.os.android.net.wifi.service;

import android.content.Context;

import com.torsaza.framework.os.android.net.wifi.util.FileUtil;
import com.torsaza.framework.os.android.net.wifi.util.Transceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

/**
 * The WIFI transfer web server: listens on the given port on every interface, so that a browser
 * on the same network can reach it, and answers each connection with one request handled by a
 * {@link Transceiver}. The root folder (a browser path such as "/TorsaZa") is created on start.
 */
public class WifiTransferServer {

	private final Context context;
	private final int port;
	private final String root;
	private final ThreadGroup group = new ThreadGroup("wifi_transfer");
	private volatile ServerSocket serverSocket;
	private Thread listener;

	public WifiTransferServer(Context context, int port, String root) {
		this.context = context;
		this.port = port;
		this.root = root;
	}

	/** Starts listening; does nothing when already started. Returns false when the port is taken. */
	public synchronized boolean StartServer() {
		if (serverSocket != null) {
			return true;
		}
		File rootDir = FileUtil.toLocalFile(root);
		if (rootDir != null && !rootDir.exists()) {
			rootDir.mkdirs();
		}
		final ServerSocket socket;
		try {
			socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		serverSocket = socket;
		listener = new Thread(group, "wifi_listener") {
			@Override
			public void run() {
				while (serverSocket == socket) {
					try {
						final Socket client = socket.accept();
						new Thread(group, "wifi_connection") {
							@Override
							public void run() {
								serve(client);
							}
						}.start();
					} catch (IOException e) {
						// closed by finishServer, or a failed accept: the loop condition decides
					}
				}
			}
		};
		listener.start();
		return true;
	}

	/** Stops listening and waits (at most 4 s) for the listener thread to end. */
	public synchronized void finishServer() {
		ServerSocket socket = serverSocket;
		serverSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				listener.join(4000);
			} catch (InterruptedException e) {
				// ignored, as in HtmlLocalHttpServer
			}
			listener = null;
		}
	}

	public boolean isStarted() {
		return serverSocket != null;
	}

	private void serve(Socket client) {
		try {
			client.setSoTimeout(30 * 1000);
			RequestStream in = new RequestStream(new BufferedInputStream(client.getInputStream()));
			OutputStream os = new BufferedOutputStream(client.getOutputStream());
			Transceiver transceiver = new Transceiver(context);
			transceiver.parseHead(in);
			transceiver.parseBody(in);
			in.skipBody();
			transceiver.sendmsg(os);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/**
	 * One request from the socket: the head as it comes, then a body that ends after
	 * Content-Length bytes. Reads fill the buffer as far as the data allows, and available() gives
	 * what is left of the body, so the handler can size a form post by it.
	 */
	static class RequestStream extends InputStream {
		private final InputStream in;
		private final StringBuilder head = new StringBuilder();
		private boolean inHead = true;
		private long bodyLeft;

		RequestStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			int done = 0;
			while (done < len) {
				if (inHead) {
					int c = in.read();
					if (c < 0) {
						break;
					}
					b[off + done++] = (byte) c;
					head.append((char) c);
					if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
						startBody();
						break;
					}
				} else {
					if (bodyLeft <= 0) {
						break;
					}
					int n = in.read(b, off + done, (int) Math.min(len - done, bodyLeft));
					if (n < 0) {
						bodyLeft = 0;
						break;
					}
					done += n;
					bodyLeft -= n;
				}
			}
			return done == 0 ? -1 : done;
		}

		private void startBody() {
			inHead = false;
			String lower = head.toString().toLowerCase(Locale.US);
			int i = lower.indexOf("\ncontent-length:");
			if (i >= 0) {
				int end = lower.indexOf('\r', i + 1);
				try {
					bodyLeft = Long.parseLong(lower.substring(i + "\ncontent-length:".length(), end).trim());
				} catch (Exception e) {
					bodyLeft = 0;
				}
			}
		}

		@Override
		public int available() {
			return inHead ? 0 : (int) Math.min(Integer.MAX_VALUE, bodyLeft);
		}

		/** Reads what the handler left of the body, so the client is not cut off mid-send. */
		void skipBody() throws IOException {
			byte[] buf = new byte[4096];
			while (!inHead && bodyLeft > 0 && read(buf, 0, buf.length) > 0) {
				// drained
			}
		}
	}
}
