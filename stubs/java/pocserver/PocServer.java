/*
 * Stand-in for the PoC server, not a rebuild of it: a small in-memory server for the tests and
 * the example. It depends only on the JDK and reads SIP and the XML bodies as plain text.
 */
package pocserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in PoC server: listens on UDP port 5060 of each centre address (the centre's realm is its
 * address), keeps users, FNs, double-heading and call-forward state and, per centre, its groups
 * (VGCS 200 and VBS 300 in SA 10001, and the temporary ones) in memory and answers REGISTER,
 * OPTIONS, MESSAGE, INVITE, ACK, BYE, CANCEL, INFO and NOTIFY. An INVITE to a user it knows rings
 * for {@link #ringMs}, then is answered and its RTP echoed; one to a group number is answered at once.
 * <p>
 * Run: {@code java -cp target/classes pocserver.PocServer 127.0.0.1,127.0.0.2 1001:1001 1002:1002 1003:1003}
 * and type commands, one a line; each is printed back with its result. CALL is the call number
 * shown by {@code list}, a Call-ID or a user's number. USER@CENTRE picks one centre; plain USER
 * is the first centre where USER is registered (a push goes to every such centre).
 * <pre>
 * call USER[@CENTRE] [PRIORITY [FN|- [CALLER]]]  INVITE (q735.PRIORITY, default 4; User-to-User FN; caller, default 9999)
 * bye CALL                                      end a call (BYE)
 * cancel CALL                                   CANCEL a ringing call that the server placed
 * hold CALL                                     re-INVITE with a=sendonly
 * notify CALL SPEAKER STATUS                    INFO MB-Notify
 * floor GROUP USER|-                            give the PTT floor of GROUP (as dialled) to USER; - frees it
 * refer CALL TARGET                             REFER with Refer-To: sip:TARGET@centre; its NOTIFY 200 ends CALL (BYE)
 * push USER[@CENTRE] FN-Force-Unregister-Notify FN MSISDN
 * push USER[@CENTRE] Version-Query-Request
 * push USER[@CENTRE] GroupCallList_Push_Request [ITEM...]         no ITEM: the centre's group list
 * push USER[@CENTRE] CurrentGroupCallList_Push_Request [ITEM...]  ITEM: action,type,number,sa[,level[,creater[,name]]]
 * push USER[@CENTRE] Switch_Home_Notify NETWORKID
 * push USER[@CENTRE] GroupCallNumber_Push_Notify GROUP COUNT
 * push USER[@CENTRE] GroupCall_SA_Push_Notify GROUP inside|outside SA
 * push USER[@CENTRE] double-heading-Unbind-Notify [MASTER HOST ID [SA-ID [LAST-CALL-TIME]]]
 * push USER[@CENTRE] double-heading-last-call-time-push [MASTER HOST ID [SA-ID [LAST-CALL-TIME]]]
 * list                                          registrations, FN holders and calls
 * quit                                          stop the server
 * </pre>
 * The double-heading pushes default to USER's joined double heading.
 * Tests: {@code new PocServer("127.0.0.1,127.0.0.2", "1001:1001")}, {@link #command(String)},
 * {@link #awaitReceived(String, long)} over lines "CENTRE USER FIRST-LINE [CSeq method]
 * [Event: EVENT] [Reason: REASON] [XML EventType]", {@link #rtpEchoed()}, {@link #stop()}.
 */
public class PocServer {
	static final String GROUP_NUMBER = "50", BROADCAST_NUMBER = "51", DEFAULT_SA = "10001";
	static final String[] ITEM = {"action", "type", "number", "sa", "level", "creater", "name",
			"requester", "lifespan", "member_list", "max_idle_time", "create-time"};
	static final Pattern URI = Pattern.compile("sips?:(?:([^@;>\\s]*)@)?([^:;>\\s]+)(?::(\\d+))?");
	static final Pattern CONTACT = Pattern.compile("<([^>]+)>([^,]*)|(sips?:[^,;\\s]+)([^,]*)");
	static final Pattern PARAM = Pattern.compile("([\\w-]+)=(?:\"([^\"]*)\"|([^,;\\s]*))");
	static final Pattern EL = Pattern.compile(
			"<([^\\s/>?]*)((?:\\s+[^\\s=/>]*=\"[^\"]*\")*)\\s*(?:/>|>(.*?)</\\1>)", Pattern.DOTALL);
	static final Pattern ATTR = Pattern.compile("\\s([^\\s=]*)=\"([^\"]*)\"");

	/** Ring time before the 200 to an INVITE for a person, in ms. */
	public volatile long ringMs = 500;
	/** Print every received message to standard output. */
	public volatile boolean echo;

	final Map<String, String> passwords = new HashMap<>();
	final List<Centre> centres = new ArrayList<>();
	final Map<String, Reg> regs = new LinkedHashMap<>();
	final Map<String, String> fnHolders = new TreeMap<>();
	final Map<String, String[]> doubleHeads = new HashMap<>();
	final Map<String, List<E>> forwards = new HashMap<>();
	final Map<String, String> floors = new HashMap<>();
	final Map<String, Call> calls = new LinkedHashMap<>();
	final Map<String, String> sentResponses = new LinkedHashMap<String, String>() {
		protected boolean removeEldestEntry(Map.Entry<String, String> e) {
			return size() > 500;
		}
	};
	final List<String> received = new ArrayList<>();
	final AtomicInteger echoed = new AtomicInteger();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "pocserver-timer");
		t.setDaemon(true);
		return t;
	});
	int callCount, pushId = 100000;

	/** A centre: the socket on port 5060 of its address, its groups and temporary-group numbering. */
	class Centre {
		final String addr;
		final DatagramSocket socket;
		final Thread thread;
		final Map<String, String[]> groups = new LinkedHashMap<>();
		int tmpCount = 900;

		Centre(String addr) throws IOException {
			this.addr = addr;
			groups.put(DEFAULT_SA + "200", new String[] {"add", "VGCS", "200", DEFAULT_SA, "3", "", b64("Group 200")});
			groups.put(DEFAULT_SA + "300", new String[] {"add", "VBS", "300", DEFAULT_SA, "3", "", b64("Broadcast 300")});
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(addr), 5060));
			thread = new Thread(this::receive, "pocserver-" + addr);
			thread.setDaemon(true);
			thread.start();
		}

		/** Its groups as add items. */
		String list() {
			StringBuilder sb = new StringBuilder();
			for (String[] g : groups.values())
				sb.append(item("add", g));
			return sb.toString();
		}

		void receive() {
			byte[] buf = new byte[65535];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					Msg m = Msg.parse(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
					if (m != null)
						handle(this, m, (InetSocketAddress) p.getSocketAddress());
				} catch (Exception e) {
					if (!socket.isClosed())
						e.printStackTrace();
				}
			}
		}
	}

	/** A registration: the contact URI and its address. */
	static class Reg {
		String uri;
		InetSocketAddress addr;
	}

	/** A dialog with the SDK; uac when the server placed it. */
	static class Call {
		int id;
		boolean uac, referred;
		Centre c;
		String callId, user, peer, local, remote, target, contact, branch, state, extra = "";
		InetSocketAddress dest;
		Msg invite;
		int cseq, sdpVersion;
		List<String> fmts = new ArrayList<>(), fmtLines = new ArrayList<>();
		DatagramSocket rtp;
	}

	/** A parsed SIP message. */
	static class Msg {
		String first, body = "";
		List<String[]> headers = new ArrayList<>();

		static Msg parse(String s) {
			int end = s.indexOf("\r\n\r\n");
			String[] lines = (end < 0 ? s : s.substring(0, end)).split("\r?\n");
			if (lines.length == 0 || lines[0].trim().isEmpty())
				return null;
			Msg m = new Msg();
			m.first = lines[0].trim();
			for (int i = 1; i < lines.length; i++) {
				int k = lines[i].indexOf(':');
				if (k > 0)
					m.headers.add(new String[] {lines[i].substring(0, k).trim(), lines[i].substring(k + 1).trim()});
			}
			if (end >= 0)
				m.body = s.substring(end + 4);
			return m;
		}

		String h(String name) {
			for (String[] h : headers)
				if (h[0].equalsIgnoreCase(name))
					return h[1];
			return null;
		}

		List<String> all(String name) {
			List<String> l = new ArrayList<>();
			for (String[] h : headers)
				if (h[0].equalsIgnoreCase(name))
					l.add(h[1]);
			return l;
		}

		boolean isRequest() {
			return !first.startsWith("SIP/");
		}

		String method() {
			String cseq = h("CSeq");
			return isRequest() ? first.split(" ")[0] : cseq == null ? "" : cseq.replaceAll("^\\S+\\s+", "");
		}

		int code() {
			return Integer.parseInt(first.split(" ")[1]);
		}
	}

	/** An XML element of a request body. */
	static class E {
		String name, value;
		List<String[]> attrs = new ArrayList<>();

		String a(String n) {
			for (String[] a : attrs)
				if (a[0].equals(n))
					return a[1];
			return null;
		}
	}

	/** A parsed XML body: event type, request id and the elements in order. */
	static class X {
		String type, id;
		List<E> els = new ArrayList<>();

		static X parse(String body) {
			Matcher r = Pattern.compile("EventType=\"([^\"]*)\"\\s+requestID=\"([^\"]*)\"\\s*>").matcher(body);
			if (!r.find())
				return null;
			X x = new X();
			x.type = r.group(1);
			x.id = r.group(2);
			int end = body.lastIndexOf("</>");
			Matcher m = EL.matcher(body.substring(r.end(), end > r.end() ? end : body.length()));
			while (m.find()) {
				E e = new E();
				e.name = m.group(1);
				e.value = m.group(3);
				Matcher a = ATTR.matcher(m.group(2));
				while (a.find())
					e.attrs.add(new String[] {a.group(1), a.group(2)});
				x.els.add(e);
			}
			return x;
		}

		E get(String name) {
			for (E e : els)
				if (e.name.equals(name))
					return e;
			return null;
		}

		String attr(String name) {
			E e = get(name);
			return e == null ? null : e.a("value");
		}
	}

	/**
	 * Starts the server.
	 * @param centreList centre addresses, comma separated
	 * @param users user:password pairs
	 */
	public PocServer(String centreList, String... users) throws IOException {
		for (String u : users) {
			int k = u.indexOf(':');
			passwords.put(k < 0 ? u : u.substring(0, k), k < 0 ? u : u.substring(k + 1));
		}
		try {
			for (String a : centreList.split(","))
				centres.add(new Centre(a.trim()));
		} catch (IOException e) {
			stop();
			throw e;
		}
	}

	/** Closes the sockets. */
	public void stop() {
		synchronized (this) {
			for (Centre c : centres)
				c.socket.close();
			for (Call call : calls.values())
				if (call.rtp != null)
					call.rtp.close();
			timer.shutdownNow();
		}
		// port 5060 is free only once each receiver has left its blocked receive
		for (Centre c : centres)
			try {
				c.thread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
	}

	/** Waits until a received message's log line contains text; true when one did. */
	public boolean awaitReceived(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (received) {
			while (true) {
				for (String s : received)
					if (s.contains(text))
						return true;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				received.wait(left);
			}
		}
	}

	/** Forgets the received messages. */
	public void clearReceived() {
		synchronized (received) {
			received.clear();
		}
	}

	/** The number of RTP packets echoed so far. */
	public int rtpEchoed() {
		return echoed.get();
	}

	/** Whether user is registered at the centre. */
	public synchronized boolean isRegistered(String centre, String user) {
		return regs.containsKey(centre + " " + user);
	}

	// ************************ incoming ************************

	synchronized void handle(Centre c, Msg m, InetSocketAddress src) {
		X x = X.parse(m.body);
		String xmlType = x == null ? "" : " " + x.type;
		String who = num(m.isRequest() ? m.h("From") : m.h("To"));
		String line = c.addr + " " + who + " " + m.first + (m.isRequest() ? "" : " " + m.method())
				+ (m.h("Event") == null ? "" : " Event: " + m.h("Event")) + (m.h("Reason") == null ? "" : " Reason: " + m.h("Reason")) + xmlType;
		synchronized (received) {
			received.add(line);
			received.notifyAll();
		}
		if (echo)
			System.out.println("<< " + line);
		if (!m.isRequest()) {
			onResponse(m);
			return;
		}
		String method = m.method();
		// A repeated request is recognised here by its Call-ID and CSeq and answered with the
		// stored response text. In SIP (RFC 3261), a server transaction is matched by the branch
		// of the top Via instead.
		String old = sentResponses.get(m.h("Call-ID") + " " + m.h("CSeq"));
		if (old != null && !method.equals("ACK")) {
			send(c, old, src);
			return;
		}
		Call call = calls.get(m.h("Call-ID"));
		switch (method) {
		case "REGISTER":
			register(c, m, src);
			break;
		case "OPTIONS":
		case "NOTIFY":
			respond(c, m, src, 200, "OK", null, null, null);
			if (method.equals("NOTIFY") && call != null && call.referred && m.body.startsWith("SIP/2.0 200")) {
				dialog(call, "BYE", "", null, null);
				end(call);
			}
			break;
		case "MESSAGE":
			respond(c, m, src, 200, "OK", null, null, null);
			message(c, m, x, src);
			break;
		case "INVITE":
			if (call == null)
				invite(c, m, src);
			else
				respond(c, m, src, 200, "OK", "Contact: " + call.contact + "\r\n", "application/sdp",
						sdp(call, ++call.sdpVersion, mirror(m.body)));
			break;
		case "ACK":
			break;
		case "BYE":
			if (call == null) {
				respond(c, m, src, 481, "Call/Transaction Does Not Exist", null, null, null);
			} else {
				respond(c, m, src, 200, "OK", null, null, null);
				end(call);
			}
			break;
		case "CANCEL":
			if (call == null) {
				respond(c, m, src, 481, "Call/Transaction Does Not Exist", null, null, null);
			} else {
				respond(c, m, src, 200, "OK", null, null, null);
				if (!call.uac && "ringing".equals(call.state)) {
					respond(c, call.invite, src, 487, "Request Terminated", null, null, null);
					end(call);
				}
			}
			break;
		case "INFO":
			if (call == null) {
				respond(c, m, src, 481, "Call/Transaction Does Not Exist", null, null, null);
			} else {
				respond(c, m, src, 200, "OK", null, null, null);
				floor(call, x);
			}
			break;
		default:
			// This stub's 405 carries no Allow header. SIP requires a 405 to include one that
			// lists the methods the server supports.
			respond(c, m, src, 405, "Method Not Allowed", null, null, null);
		}
	}

	void register(Centre c, Msg m, InetSocketAddress src) {
		String user = num(m.h("To"));
		String pwd = user == null ? null : passwords.get(user);
		String auth = m.h("Authorization") != null ? m.h("Authorization") : m.h("Proxy-Authorization");
		if (pwd == null) {
			respond(c, m, src, 404, "Not Found", null, null, null);
			return;
		}
		if (auth == null) {
			respond(c, m, src, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + c.addr
					+ "\", nonce=\"" + rand() + "\", algorithm=MD5\r\n", null, null);
			return;
		}
		Map<String, String> p = new HashMap<>();
		Matcher pm = PARAM.matcher(auth);
		while (pm.find())
			p.put(pm.group(1).toLowerCase(), pm.group(2) != null ? pm.group(2) : pm.group(3));
		// The expected digest is built from the realm, nonce and uri that the client sent. The
		// nonce issued in the 401 is not kept, so any nonce is accepted here. A SIP registrar
		// using digest authentication checks that the nonce is one it issued.
		String ha1 = md5(p.get("username") + ":" + p.get("realm") + ":" + pwd);
		String ha2 = md5(m.method() + ":" + p.get("uri"));
		String want = p.containsKey("qop") ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":"
				+ p.get("cnonce") + ":" + p.get("qop") + ":" + ha2) : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
		if (!want.equalsIgnoreCase(p.get("response"))) {
			respond(c, m, src, 403, "Forbidden", null, null, null);
			return;
		}
		int expires = 3600;
		try {
			expires = Integer.parseInt(m.h("Expires").trim());
		} catch (Exception e) {
		}
		String bound = null;
		int granted = 0;
		// Only the last Contact with a positive expiry is kept as the registration, so several
		// contacts give a single binding in this stub. A SIP registrar keeps a binding for each
		// contact.
		for (String v : m.all("Contact")) {
			Matcher cm = CONTACT.matcher(v);
			while (cm.find()) {
				String uri = cm.group(1) != null ? cm.group(1) : cm.group(3);
				Matcher em = Pattern.compile(";\\s*expires=(\\d+)").matcher(cm.group(1) != null ? cm.group(2) : cm.group(4));
				int e = em.find() ? Integer.parseInt(em.group(1)) : expires;
				if (e > 0) {
					bound = uri;
					granted = e;
				}
			}
		}
		String key = c.addr + " " + user;
		// A REGISTER with no Contact header also reaches this branch and removes the registration.
		// In SIP, such a REGISTER only queries the current bindings and leaves them as they are.
		if (bound == null) {
			regs.remove(key);
			respond(c, m, src, 200, "OK", "Expires: 0\r\n", null, null);
			return;
		}
		Reg r = new Reg();
		r.uri = bound;
		r.addr = addr(bound, src);
		regs.put(key, r);
		respond(c, m, src, 200, "OK", "Contact: <" + bound + ">;expires=" + granted + "\r\nExpires: " + granted + "\r\n", null, null);
	}

	void message(Centre c, Msg m, X x, InetSocketAddress src) {
		if (x == null)
			return;
		String user = num(m.h("From"));
		String out = answer(c, user, x);
		if (out == null)
			return;
		Reg r = regs.get(c.addr + " " + user);
		sendMessage(c, user, r != null ? r.uri : "sip:" + user + "@" + src.getAddress().getHostAddress() + ":" + src.getPort(),
				r != null ? r.addr : src, m.h("Event"), out);
	}

	/** The response body to an XML request, or null when the 200 is the only answer. */
	String answer(Centre c, String user, X x) {
		StringBuilder sb = new StringBuilder();
		String fn, holder, type = x.type.replace("Request", "Response");
		switch (x.type) {
		case "FN_Register_Request":
			fn = x.attr("");
			holder = fnHolders.get(fn);
			if (holder != null && !holder.equals(user))
				return xml(type, x.id, result("fail", "5003"));
			fnHolders.put(fn, user);
			return xml(type, x.id, result("succ", "0"));
		case "FN-Unregister-Request":
			fn = x.get("") == null ? null : x.get("").value;
			if (fn == null || !user.equals(fnHolders.get(fn)))
				return xml(type, x.id, result("fail", "5023"));
			fnHolders.remove(fn);
			return xml(type, x.id, result("succ", "0"));
		case "FN-Force-Unregister-Request":
			List<E> vals = new ArrayList<>();
			for (E e : x.els)
				if (e.name.isEmpty())
					vals.add(e);
			String number = vals.size() > 0 ? vals.get(0).a("value") : "";
			fn = vals.size() > 1 ? vals.get(1).a("value") : "";
			holder = fnHolders.remove(fn);
			if (holder != null && !holder.equals(user)) {
				Reg r = regs.get(c.addr + " " + holder);
				Centre rc = c;
				for (Centre o : centres)
					if (r == null && (r = regs.get(o.addr + " " + holder)) != null)
						rc = o;
				if (r != null)
					sendMessage(rc, holder, r.uri, r.addr, "fn-operate", xml("FN-Force-Unregister-Notify", "" + pushId++,
							el("FN", "value", fn) + el("MSISDN", "value", holder)));
			}
			return xml(type, x.id, result("succ", "0") + el("FN", "value", fn) + el("MSISDN", "value", number));
		case "FN-Query-Single-Request":
			fn = x.attr("");
			holder = fnHolders.get(fn);
			return xml(type, x.id, result(holder == null ? "fail" : "succ", holder == null ? "5062" : "0")
					+ el("FN", "value", fn) + el("MSISDN", "value", holder == null ? "" : holder));
		case "FN-Query-Request":
			sb.append(result("succ", "0"));
			for (Map.Entry<String, String> h : fnHolders.entrySet())
				if (h.getValue().equals(user))
					sb.append(val("FN", h.getKey()));
			return xml(type, x.id, sb);
		case "GroupCallList_Request":
			return xml(type, x.id, c.list());
		case "Tmp_Group_Create_Request":
		case "Tmp_Group_Modify_Request":
		case "Tmp_Group_Delete_Request":
			return tmpGroup(c, x, type);
		case "double-heading-Join":
		case "double-heading-Unjoin":
			String master = x.attr("master-en"), host = x.attr("host-en");
			if (x.type.endsWith("Unjoin")) {
				doubleHeads.remove(user);
				return xml(x.type + "-Response", x.id, result("succ", "0") + el("master-en", "value", master)
						+ el("host-en", "value", host));
			}
			String sa = x.attr("") == null ? DEFAULT_SA : x.attr("");
			String time = x.attr("last-call-time") == null ? "" : x.attr("last-call-time");
			doubleHeads.put(user, new String[] {master, host, sa + "800", sa, time});
			return xml(x.type + "-Response", x.id, result("succ", "0") + el("id", "value", sa + "800")
					+ el("sa-id", "value", sa) + el("last-call-time", "value", time)
					+ el("master-en", "value", master) + el("host-en", "value", host));
		case "CallForward-Set-Request":
			forwards.put(user, x.els);
			return xml(type, x.id, result("succ", "0"));
		case "CallForward-Query-Request":
			sb.append(result("succ", "0"));
			List<E> kept = forwards.get(user);
			if (kept == null) {
				sb.append(val("", x.get("") == null ? user : x.get("").value));
				for (int i = 0; i < 4; i++)
					sb.append(val("", ""));
			} else {
				for (E e : kept)
					sb.append(val(e.name, e.value == null ? "" : e.value));
			}
			return xml(type, x.id, sb);
		default:
			return null;
		}
	}

	/** Create, modify or delete a temporary group; the response carries the result and one item. */
	String tmpGroup(Centre c, X x, String type) {
		E it = x.get("item");
		if (it == null)
			return null;
		String[] g = new String[ITEM.length];
		for (int i = 1; i < ITEM.length; i++)
			g[i] = it.a(ITEM[i]);
		g[1] = "TMP";
		if (g[3] == null)
			g[3] = it.a("") == null ? DEFAULT_SA : it.a("");
		if (x.type.contains("Create")) {
			g[2] = "" + c.tmpCount++;
			g[5] = g[7];
			c.groups.put(g[3] + g[2], g);
			return xml(type, x.id, el("result", "value", "succ", "reason", "") + item("add", g));
		}
		String[] old = c.groups.get(g[3] + g[2]);
		boolean modify = x.type.contains("Modify");
		if (old == null || !"TMP".equals(old[1]))
			return xml(type, x.id, el("result", "value", "fail", "reason", modify ? "5345" : "5320")
					+ item(modify ? "modify" : "delete", g));
		if (!modify) {
			c.groups.remove(g[3] + g[2]);
			return xml(type, x.id, el("result", "value", "succ", "reason", "") + item("delete", old));
		}
		for (int i : new int[] {4, 6, 9})
			if (g[i] != null && !g[i].isEmpty())
				old[i] = g[i];
		return xml(type, x.id, el("result", "value", "succ", "reason", "") + item("modify", old));
	}

	void invite(Centre c, Msg m, InetSocketAddress src) {
		String target = num(m.h("To")), tag = rand();
		boolean group = target != null && (target.startsWith(GROUP_NUMBER) || target.startsWith(BROADCAST_NUMBER));
		if (!group && (target == null || !passwords.containsKey(target))) {
			respond(c, m, src, 404, "Not Found", null, null, null);
			return;
		}
		Call call = newCall(c, m.body);
		if (call.fmts.isEmpty()) {
			respond(c, m, src, 488, "Not Acceptable Here", null, null, null);
			return;
		}
		call.callId = m.h("Call-ID");
		call.user = num(m.h("From"));
		call.peer = target;
		call.local = m.h("To") + ";tag=" + tag;
		call.remote = m.h("From");
		call.target = uri(m.h("Contact"));
		call.dest = call.target == null ? src : addr(call.target, src);
		call.invite = m;
		call.state = "ringing";
		String fn = m.h("User-to-User");
		call.contact = "<sip:" + target + "@" + c.addr + ":5060" + (group ? ";creater=" + (fn != null ? fn : call.user) : "") + ">";
		if ("join".equals(m.h("Extra-Methord")))
			call.extra = "Extra-Methord: join\r\n";
		calls.put(call.callId, call);
		if (group) {
			accept(call, src);
		} else {
			respond(c, m, src, 180, "Ringing", "Contact: " + call.contact + "\r\n", null, null);
			// The timer answers the call after ringMs, with no user action involved.
			timer.schedule(() -> accept(call, src), ringMs, TimeUnit.MILLISECONDS);
		}
	}

	synchronized void accept(Call call, InetSocketAddress src) {
		if (!"ringing".equals(call.state))
			return;
		call.state = "up";
		// The 200 to the INVITE is sent once, with no timer. A SIP server retransmits its 2xx over
		// UDP until the ACK arrives. Here it is sent again only when a retransmitted INVITE comes
		// in (through the stored response).
		respond(call.c, call.invite, src, 200, "OK", "Contact: " + call.contact + "\r\n" + call.extra,
				"application/sdp", sdp(call, call.sdpVersion, mirror(call.invite.body)));
	}

	/** PTT floor: MB-Acquire-Request and MB-Release-Request get their response INFO in the dialog. */
	void floor(Call call, X x) {
		if (x == null)
			return;
		String holder = floors.get(call.peer);
		if ("MB-Acquire-Request".equals(x.type)) {
			boolean free = holder == null || holder.equals(call.user);
			if (free)
				floors.put(call.peer, call.user);
			info(call, xml("MB-Acquire-Response", x.id, result(free ? "succ" : "fail", free ? "0" : "5101")));
		} else if ("MB-Release-Request".equals(x.type)) {
			if (call.user.equals(holder))
				floors.remove(call.peer);
			info(call, xml("MB-Release-Response", x.id, result("succ", "0")));
		}
	}

	void onResponse(Msg m) {
		Call call = calls.get(m.h("Call-ID"));
		if (call == null || !"INVITE".equals(m.method()))
			return;
		int code = m.code();
		if (code < 200) {
			if (code > 100 && "calling".equals(call.state))
				call.state = "ringing";
			return;
		}
		String cseq = m.h("CSeq").split("\\s+")[0];
		boolean late = "ended".equals(call.state);
		if (code < 300 && call.uac && !"up".equals(call.state)) {
			call.remote = m.h("To");
			String t = uri(m.h("Contact"));
			if (t != null) {
				call.target = t;
				call.dest = addr(t, call.dest);
			}
			call.state = late ? "ended" : "up";
		}
		String via = code < 300 ? "SIP/2.0/UDP " + call.c.addr + ":5060;branch=" + branch() : m.h("Via");
		send(call.c, request("ACK", call.target, via, m.h("From"), m.h("To"), call.callId, cseq + " ACK", "", null, null), call.dest);
		if (code >= 300 && call.uac && !"up".equals(call.state))
			end(call);
		else if (code < 300 && late)
			dialog(call, "BYE", "", null, null);
	}

	// ************************ commands ************************

	/** Runs one command line and returns its printed result. */
	public synchronized String command(String line) {
		String[] a = line.trim().split("\\s+");
		try {
			switch (a[0]) {
			case "call":
				return call(a);
			case "bye":
			case "cancel":
			case "hold":
			case "notify":
			case "refer":
				Call call = find(a[1]);
				if (call == null)
					return "error: no call " + a[1];
				if (a[0].equals("cancel")) {
					if (!call.uac || "up".equals(call.state))
						return "error: call " + call.id + " is not ringing";
					send(call.c, request("CANCEL", call.target, "SIP/2.0/UDP " + call.c.addr + ":5060;branch=" + call.branch,
							call.local, call.remote, call.callId, "1 CANCEL", "", null, null), call.dest);
					call.state = "ended";
					return "ok: CANCEL call " + call.id;
				}
				if (!"up".equals(call.state))
					return "error: call " + call.id + " is not connected";
				if (a[0].equals("bye")) {
					dialog(call, "BYE", "", null, null);
					end(call);
				} else if (a[0].equals("hold")) {
					dialog(call, "INVITE", "Contact: " + call.contact + "\r\n", "application/sdp", sdp(call, ++call.sdpVersion, "sendonly"));
				} else if (a[0].equals("notify")) {
					info(call, xml("MB-Notify", "" + pushId++, el("Speaker", "value", a[2]) + el("status", "value", a[3])));
				} else {
					call.referred = true;
					dialog(call, "REFER", "Contact: " + call.contact + "\r\nRefer-To: <sip:" + a[2] + "@" + call.c.addr
							+ ">\r\nReferred-By: <sip:poc-server@" + call.c.addr + ">\r\n", null, null);
				}
				return "ok: " + a[0].toUpperCase() + " call " + call.id;
			case "floor":
				if (a[2].equals("-"))
					floors.remove(a[1]);
				else
					floors.put(a[1], a[2]);
				return "ok: floor of " + a[1] + " " + a[2];
			case "push":
				return push(a);
			case "list":
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, Reg> r : regs.entrySet())
					sb.append("registered ").append(r.getKey()).append(" <").append(r.getValue().uri).append(">\n");
				for (Map.Entry<String, String> f : fnHolders.entrySet())
					sb.append("FN ").append(f.getKey()).append(" ").append(f.getValue()).append("\n");
				for (Call c : calls.values())
					if (!"ended".equals(c.state))
						sb.append("call ").append(c.id).append(" ").append(c.state).append(" ").append(c.user).append(c.uac ? " <- " : " -> ")
								.append(c.peer).append(" ").append(c.callId).append("\n");
				return sb.length() == 0 ? "ok: nothing" : sb.toString().trim();
			default:
				return "error: unknown command " + a[0];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return "error: missing argument";
		} catch (Exception e) {
			return "error: " + e;
		}
	}

	String call(String[] a) throws IOException {
		Object[] to = reg(a[1]);
		if (to == null)
			return "error: " + a[1] + " is not registered";
		Centre c = (Centre) to[0];
		Reg r = (Reg) to[1];
		String user = a[1].split("@")[0], caller = a.length > 4 ? a[4] : "9999";
		Call call = newCall(c, null);
		call.uac = true;
		call.callId = rand() + "@" + c.addr;
		call.user = user;
		call.peer = caller;
		call.local = "<sip:" + caller + "@" + c.addr + ">;tag=" + rand();
		call.remote = "<sip:" + user + "@" + c.addr + ">";
		call.target = r.uri;
		call.dest = r.addr;
		call.contact = "<sip:" + caller + "@" + c.addr + ":5060>";
		call.branch = branch();
		call.cseq = 1;
		call.state = "calling";
		calls.put(call.callId, call);
		String extra = "Contact: " + call.contact + "\r\nResource-Priority: q735." + (a.length > 2 ? a[2] : "4") + "\r\n"
				+ (a.length > 3 && !a[3].equals("-") ? "User-to-User: " + a[3] + "\r\n" : "");
		// Requests the server starts (INVITE, BYE, INFO, REFER, CANCEL, MESSAGE) are sent once
		// with no retransmission or timeout. A SIP client transaction over UDP retransmits until
		// it gets a final response or times out.
		send(c, request("INVITE", call.target, "SIP/2.0/UDP " + c.addr + ":5060;branch=" + call.branch, call.local,
				call.remote, call.callId, "1 INVITE", extra, "application/sdp", sdp(call, 0, "sendrecv")), call.dest);
		return "ok: call " + call.id + " " + caller + " -> " + user + " via " + c.addr + " " + call.callId;
	}

	String push(String[] a) {
		String type = a[2], user = a[1].split("@")[0];
		String[] args = new String[a.length - 3];
		System.arraycopy(a, 3, args, 0, args.length);
		String event, body = "";
		switch (type) {
		case "FN-Force-Unregister-Notify":
			event = "fn-operate";
			body = el("FN", "value", args[0]) + el("MSISDN", "value", args[1]);
			break;
		case "Version-Query-Request":
			event = "Version-Operator";
			break;
		case "GroupCallList_Push_Request":
		case "CurrentGroupCallList_Push_Request":
			event = type.substring(0, type.indexOf("_Push"));
			body = el(event);
			for (String s : args) {
				String[] g = s.split(",", -1);
				if (g.length > 6)
					g[6] = b64(g[6]);
				body += item(null, g);
			}
			break;
		case "Switch_Home_Notify":
			event = "Switch_Home";
			body = el("networkId", "value", args[0]);
			break;
		case "GroupCallNumber_Push_Notify":
			event = "group_call";
			body = el("GroupCall", "groupNumber", args[0], "count", args[1]);
			break;
		case "GroupCall_SA_Push_Notify":
			event = "group_call";
			body = el("GroupCall", "groupNumber", args[0], "saStatus", args[1], args[1] + "SA", args[2]);
			break;
		case "double-heading-Unbind-Notify":
		case "double-heading-last-call-time-push":
			event = "Double-heading";
			String[] d = args.length > 0 ? args : doubleHeads.get(user);
			if (d == null)
				return "error: no double heading for " + a[1];
			body = el("master-en", "value", d[0]) + el("host-en", "value", d[1]) + el("id", "value", d[2])
					+ (d.length > 3 ? el("sa-id", "value", d[3]) : "") + (d.length > 4 ? el("last-call-time", "value", d[4]) : "");
			if (type.contains("Unbind"))
				doubleHeads.remove(user);
			break;
		default:
			return "error: unknown push " + type;
		}
		String id = "" + pushId++;
		StringBuilder sent = new StringBuilder();
		for (Centre c : centres) {
			Reg r = regs.get(c.addr + " " + user);
			if (r != null && (!a[1].contains("@") || a[1].endsWith("@" + c.addr))) {
				sendMessage(c, user, r.uri, r.addr, event,
						xml(type, id, args.length == 0 && event.endsWith("GroupCallList") ? body + c.list() : body));
				sent.append(" ").append(c.addr);
			}
		}
		if (sent.length() == 0)
			return "error: " + a[1] + " is not registered";
		return "ok: " + type + " requestID " + id + " to " + user + " via" + sent;
	}

	/** The centre and registration for USER or USER@CENTRE. */
	Object[] reg(String spec) {
		String[] p = spec.split("@");
		for (Centre c : centres) {
			Reg r = regs.get(c.addr + " " + p[0]);
			if (r != null && (p.length == 1 || p[1].equals(c.addr)))
				return new Object[] {c, r};
		}
		return null;
	}

	/** A live call by number shown in list, Call-ID, or (the latest) user number. */
	Call find(String ref) {
		Call found = null;
		for (Call c : calls.values())
			if (!"ended".equals(c.state) && (ref.equals("" + c.id) || ref.equals(c.callId) || ref.equals(c.user)))
				found = c;
		return found;
	}

	// ************************ calls and media ************************

	/** A call with its RTP echo port and the formats that it keeps from the offer (all when none). */
	Call newCall(Centre c, String offer) {
		Call call = new Call();
		call.id = ++callCount;
		call.c = c;
		Map<String, String> names = new HashMap<>();
		List<String> offered = new ArrayList<>();
		if (offer == null) {
			offered.add("121");
			offered.add("18");
			names.put("121", "OPUS/8000");
			names.put("18", "G729/8000");
		} else {
			for (String l : offer.split("\r?\n")) {
				if (l.startsWith("m=audio"))
					for (String f : l.trim().split("\\s+"))
						offered.add(f);
				if (l.startsWith("a=rtpmap:"))
					names.put(l.substring(9).split("\\s+")[0], l.substring(9).split("\\s+", 2)[1].trim());
			}
		}
		for (String f : offered) {
			String n = names.getOrDefault(f, "").toUpperCase();
			if (f.equals("121") || f.equals("18") || n.startsWith("OPUS") || n.startsWith("G729")) {
				call.fmts.add(f);
				if (names.containsKey(f))
					call.fmtLines.add("a=rtpmap:" + f + " " + names.get(f));
				if (offer != null)
					for (String l : offer.split("\r?\n"))
						if (l.startsWith("a=fmtp:" + f + " "))
							call.fmtLines.add(l.trim());
			}
		}
		if (call.fmts.isEmpty())
			return call;
		try {
			DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(c.addr), 0));
			call.rtp = s;
			Thread t = new Thread(() -> {
				byte[] buf = new byte[2048];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						s.receive(p);
						// Every RTP packet is sent back unchanged to the address it came from, in
						// place of any mixing or forwarding to other members.
						s.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
						echoed.incrementAndGet();
					}
				} catch (IOException e) {
				}
			}, "pocserver-rtp");
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			call.fmts.clear();
		}
		return call;
	}

	String sdp(Call call, int version, String direction) {
		String a = call.c.addr;
		StringBuilder sb = new StringBuilder("v=0\r\no=poc-server 1 " + version + " IN IP4 " + a + "\r\ns=-\r\nc=IN IP4 " + a
				+ "\r\nt=0 0\r\nm=audio " + call.rtp.getLocalPort() + " RTP/AVP " + String.join(" ", call.fmts) + "\r\n");
		for (String l : call.fmtLines)
			sb.append(l).append("\r\n");
		return sb.append("a=").append(direction).append("\r\n").toString();
	}

	static String mirror(String sdp) {
		return sdp.contains("sendonly") ? "recvonly" : sdp.contains("recvonly") ? "sendonly"
				: sdp.contains("inactive") ? "inactive" : "sendrecv";
	}

	void end(Call call) {
		call.state = "ended";
		if (call.user.equals(floors.get(call.peer)))
			floors.remove(call.peer);
		if (call.rtp != null)
			call.rtp.close();
	}

	void info(Call call, String body) {
		dialog(call, "INFO", "", "application/msap+xml", body);
	}

	void dialog(Call call, String method, String extra, String type, String body) {
		call.cseq++;
		send(call.c, request(method, call.target, "SIP/2.0/UDP " + call.c.addr + ":5060;branch=" + branch(),
				call.local, call.remote, call.callId, call.cseq + " " + method, extra, type, body), call.dest);
	}

	// ************************ SIP text ************************

	void sendMessage(Centre c, String user, String uri, InetSocketAddress dest, String event, String body) {
		send(c, request("MESSAGE", uri, "SIP/2.0/UDP " + c.addr + ":5060;branch=" + branch(),
				"<sip:poc-server@" + c.addr + ">;tag=" + rand(), "<sip:" + user + "@" + c.addr + ">", rand() + "@" + c.addr,
				"1 MESSAGE", "Event: " + event + "\r\n", "Application/msap+xml", body), dest);
	}

	static String request(String method, String uri, String via, String from, String to, String callId,
			String cseq, String extra, String type, String body) {
		return method + " " + uri + " SIP/2.0\r\nVia: " + via + "\r\nMax-Forwards: 70\r\nFrom: " + from + "\r\nTo: " + to
				+ "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + "\r\n" + extra + tail(type, body);
	}

	void respond(Centre c, Msg req, InetSocketAddress dest, int code, String reason, String extra, String type, String body) {
		StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
		for (String v : req.all("Via"))
			sb.append("Via: ").append(v).append("\r\n");
		String to = req.h("To");
		if (!to.contains(";tag=")) {
			Call call = calls.get(req.h("Call-ID"));
			to += ";tag=" + (call != null && !call.uac ? tag(call.local) : rand());
		}
		sb.append("From: ").append(req.h("From")).append("\r\nTo: ").append(to).append("\r\nCall-ID: ").append(req.h("Call-ID"))
				.append("\r\nCSeq: ").append(req.h("CSeq")).append("\r\n").append(extra == null ? "" : extra).append(tail(type, body));
		String text = sb.toString();
		if (!req.method().equals("ACK"))
			sentResponses.put(req.h("Call-ID") + " " + req.h("CSeq"), text);
		send(c, text, dest);
	}

	static String tail(String type, String body) {
		if (body == null)
			return "Content-Length: 0\r\n\r\n";
		return "Content-Type: " + type + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
	}

	void send(Centre c, String text, InetSocketAddress dest) {
		try {
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			c.socket.send(new DatagramPacket(b, b.length, dest));
		} catch (IOException e) {
			if (!c.socket.isClosed())
				e.printStackTrace();
		}
	}

	static String num(String header) {
		if (header == null)
			return null;
		Matcher m = URI.matcher(header);
		return m.find() ? m.group(1) : null;
	}

	static String uri(String header) {
		if (header == null)
			return null;
		Matcher m = CONTACT.matcher(header);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(3)) : null;
	}

	static InetSocketAddress addr(String uri, InetSocketAddress dflt) {
		Matcher m = URI.matcher(uri);
		if (!m.find())
			return dflt;
		return new InetSocketAddress(m.group(2), m.group(3) == null ? 5060 : Integer.parseInt(m.group(3)));
	}

	static String tag(String header) {
		Matcher m = Pattern.compile(";tag=([^;>\\s]+)").matcher(header);
		return m.find() ? m.group(1) : null;
	}

	static String rand() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	static String branch() {
		return "z9hG4bK" + rand();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	// ************************ XML text, as the SDK's XmlMessage.toString() writes it ************************

	static String xml(String type, String id, CharSequence elements) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n< version=\"0.1\" EventType=\"" + type + "\" requestID=\"" + id
				+ "\">\r\n" + elements + "</>\r\n";
	}

	/** An element with attributes only, given as name, value pairs. */
	static String el(String name, String... attrs) {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (int i = 0; i + 1 < attrs.length; i += 2)
			sb.append(' ').append(attrs[i]).append("=\"").append(attrs[i + 1]).append('"');
		return sb.append("/>\r\n").toString();
	}

	static String val(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">\r\n";
	}

	static String result(String value, String reason) {
		return "<result value=\"" + value + "\"><reason>" + reason + "</reason></result>\r\n";
	}

	/** A group list item; action null keeps the action in g[0]. */
	static String item(String action, String[] g) {
		List<String> attrs = new ArrayList<>();
		for (int i = 0; i < ITEM.length && i < g.length; i++) {
			String v = i == 0 && action != null ? action : g[i];
			if (v != null) {
				attrs.add(ITEM[i]);
				attrs.add(v);
			}
		}
		return el("item", attrs.toArray(new String[0]));
	}

	/** Starts the server on the centres of args[0] with the users of the other arguments and reads commands. */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("usage: java pocserver.PocServer CENTRE[,CENTRE...] [USER:PASSWORD...]");
			return;
		}
		String[] users = new String[args.length - 1];
		System.arraycopy(args, 1, users, 0, users.length);
		PocServer server = new PocServer(args[0], users);
		server.echo = true;
		System.out.println("PoC server stand-in on " + args[0] + " port 5060, users " + String.join(" ", users));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty())
				continue;
			System.out.println("> " + line.trim());
			if (line.trim().equals("quit"))
				break;
			System.out.println(server.command(line));
		}
		server.stop();
		System.out.println("ok: stopped");
	}
}
