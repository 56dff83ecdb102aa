/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.provider;

import com.syrodex.poc.sipua.SipPocEngine;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.tools.Log;

/**
 * SIP over UDP: one socket bound to the port on every address; via_addr is the address put in Via
 * and Contact. Received messages are handled one at a time on the stack's thread, which also runs
 * the timers: a response goes to its client transaction (or, without one, to its dialog); a request
 * goes to its dialog (by Call-ID), else to the listener of its method; OPTIONS is answered here.
 * A repeated request gets the last response sent to it again.
 */
public class SipProvider {
	private static final String TAG = "SipProvider";
	private static final SecureRandom random = new SecureRandom();
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "sip-stack");
		t.setDaemon(true);
		return t;
	});

	private String via_addr;
	private final int port;
	private DatagramSocket socket;
	private Thread receiver;
	private SipPocEngine engine;
	private final Hashtable<Identifier, SipProviderListener> listeners = new Hashtable<Identifier, SipProviderListener>();
	/** Requests received lately ("branch method") and the last response sent to each. */
	private final Map<String, Message> served = new LinkedHashMap<String, Message>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Message> e) {
			return size() > 256;
		}
	};

	public SipProvider(String via_addr, int port) {
		this.via_addr = via_addr;
		this.port = port;
		open();
	}

	public void setSipPocEngine(SipPocEngine engine) {
		this.engine = engine;
	}

	/** Closes the socket and drops the pending client transactions; the next use opens the socket again. */
	public synchronized void halt() {
		if (socket != null) socket.close();
		socket = null;
		// the port is free only once the receiver has left its blocked receive
		try {
			if (receiver != null && receiver != Thread.currentThread()) receiver.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		listeners.keySet().removeIf(id -> id.id.startsWith("z9hG4bK"));
		synchronized (served) {
			served.clear();
		}
	}

	public String getViaAddress() {
		return via_addr;
	}

	public void setViaAddress(String addr) {
		via_addr = addr;
	}

	public int getPort() {
		return port;
	}

	public String getDefaultTransport() {
		return "udp";
	}

	public void addSipProviderListener(Identifier id, SipProviderListener listener) {
		open();
		listeners.put(id, listener);
	}

	public void removeSipProviderListener(Identifier id) {
		listeners.remove(id);
	}

	public Hashtable<Identifier, SipProviderListener> getListeners() {
		return listeners;
	}

	/** Sends a request to its request URI (port 5060 when none), a response to the source of its request (top Via). */
	public void sendMessage(Message msg) {
		try {
			String host;
			int p;
			if (msg.isRequest()) {
				String hostport = new NameAddress(msg.getRequestLine().getAddress()).getUri();
				hostport = hostport.substring(hostport.indexOf(':') + 1);
				hostport = hostport.substring(hostport.indexOf('@') + 1).split("[;?>]")[0];
				int colon = hostport.lastIndexOf(':');
				host = colon > 0 ? hostport.substring(0, colon) : hostport;
				p = colon > 0 ? Integer.parseInt(hostport.substring(colon + 1)) : 5060;
			} else {
				Header via = msg.getHeader("Via");
				String[] sentBy = via.getValue().split("\\s+")[1].split(";")[0].split(":");
				host = via.getParameter("received") != null ? via.getParameter("received") : sentBy[0];
				String rport = via.getParameter("rport");
				p = rport != null && rport.length() > 0 ? Integer.parseInt(rport) : sentBy.length > 1 ? Integer.parseInt(sentBy[1]) : 5060;
				synchronized (served) {
					String key = via.getParameter("branch") + " " + msg.getCSeqMethod();
					if (served.containsKey(key)) served.put(key, msg);
				}
			}
			byte[] data = msg.toString().getBytes(StandardCharsets.UTF_8);
			Log.debug(TAG, "send to " + host + ":" + p + "\r\n" + msg);
			open().send(new DatagramPacket(data, data.length, InetAddress.getByName(host), p));
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/** sip:1001@realm for "1001@realm". */
	public NameAddress completeNameAddress(String str) {
		return new NameAddress(str);
	}

	public String pickCallId() {
		return hex(16) + "@" + via_addr;
	}

	/** A new Via branch. */
	public static String pickBranch() {
		return "z9hG4bK" + hex(12);
	}

	/** A new From / To tag. */
	public static String pickTag() {
		return hex(8);
	}

	/** Runs the task on the stack's thread after the delay (ms). */
	public static ScheduledFuture<?> schedule(Runnable task, long delay) {
		return timer.schedule(() -> {
			try {
				task.run();
			} catch (Exception e) {
				Log.exception(TAG, e);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/** The socket, opened (with its receiver thread) when it is not. */
	private synchronized DatagramSocket open() {
		if (socket != null) return socket;
		try {
			final DatagramSocket s = new DatagramSocket(port);
			socket = s;
			receiver = new Thread(() -> receive(s), "sip-receiver-" + port);
			receiver.setDaemon(true);
			receiver.start();
		} catch (IOException e) {
			Log.exception(TAG, e);
		}
		return socket;
	}

	private void receive(DatagramSocket s) {
		byte[] buf = new byte[65535];
		while (!s.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				s.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (text.trim().isEmpty()) continue;
				Message msg = new Message(text);
				String from = packet.getAddress().getHostAddress();
				int from_port = packet.getPort();
				schedule(() -> dispatch(msg, from, from_port), 0);
			} catch (IOException e) {
				if (!s.isClosed()) Log.exception(TAG, e);
			} catch (RuntimeException e) {
				Log.error(TAG, "unparsable message dropped: " + e);
			}
		}
	}

	private void dispatch(Message msg, String from, int from_port) {
		Log.debug(TAG, "received from " + from + ":" + from_port + "\r\n" + msg);
		if (msg.isResponse()) {
			if ("OPTIONS".equals(msg.getCSeqMethod()) && engine != null && engine.userAgent != null) {
				engine.userAgent.onHeartbeatResponse(msg);
			}
			SipProviderListener l = listeners.get(msg.getTransactionId());
			if (l == null) l = listeners.get(new TransactionIdentifier(msg.getCallId()));
			if (l != null) l.onReceivedMessage(this, msg);
			return;
		}
		// the response goes back to where the request came from
		Header via = msg.getHeader("Via");
		msg.setHeader(new Header("Via", via.getValue().replaceAll(";\\s*(rport|received)(=[^;]*)?", "") + ";received=" + from + ";rport=" + from_port));
		String method = msg.getRequestLine().getMethod();
		if (!method.equals("ACK")) {
			String key = via.getParameter("branch") + " " + method;
			synchronized (served) {
				if (served.containsKey(key)) {
					if (served.get(key) != null) sendMessage(served.get(key));
					return;
				}
				served.put(key, null);
			}
		}
		if (method.equals("OPTIONS")) {
			sendMessage(MessageFactory.createResponse(msg, 200, null, null));
			return;
		}
		SipProviderListener l = null;
		if (!method.equals("MESSAGE")) l = listeners.get(new TransactionIdentifier(msg.getCallId()));
		if (l == null) l = listeners.get(new TransactionIdentifier(method));
		if (l != null) {
			l.onReceivedMessage(this, msg);
		} else if (!method.equals("ACK")) {
			sendMessage(MessageFactory.createResponse(msg, msg.getHeader("To").getParameter("tag") != null ? 481 : 405, null, null));
		}
	}
}
