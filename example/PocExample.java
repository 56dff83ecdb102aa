import com.syrodex.android.lte_r.ServiceEventListener;
import com.syrodex.android.lte_r.ServiceManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK on a plain JVM (SYSTEM 2) against the stand-in PoC server: set up, initialize,
 * start the service, query the groups, register an FN, call user 1002 for a few seconds, end the
 * call, stop the service and uninitialize. Every event that reaches the app is printed.
 */
public class PocExample {
	public static void main(String[] args) throws Exception {
		CountDownLatch online = new CountDownLatch(1);
		// A dynamic proxy prints every ServiceEventListener callback without implementing each
		// method.
		ServiceEventListener listener = (ServiceEventListener) Proxy.newProxyInstance(
				ServiceEventListener.class.getClassLoader(), new Class<?>[] { ServiceEventListener.class },
				(proxy, method, params) -> {
					System.out.println("EVENT " + method.getName() + " " + show(params == null ? new Object[0] : params));
					// Only serviceStatusNotify with status 0 releases the wait in main; other
					// statuses are just printed.
					if (method.getName().equals("serviceStatusNotify") && (Integer) params[0] == 0) {
						online.countDown();
					}
					// Callbacks returning int get 0, because a proxy that returns null for a
					// primitive return type throws NullPointerException.
					return method.getReturnType() == int.class ? 0 : null;
				});
		ServiceManager sdk = ServiceManager.getInstance();
		System.out.println("SDK " + sdk.getPocSdkVersion());
		sdk.registerServiceEventListener(listener);
		sdk.setServerAddress(3, "127.0.0.1", "127.0.0.2");
		sdk.setUserAccount("1001", "1001");
		sdk.setUserNum("1001");
		System.out.println("initialize " + sdk.initialize(1));
		System.out.println("startService " + sdk.startService(1, "", "127.0.0.1"));
		// Waits up to 10 seconds for status 0 so that the queries below never run before the
		// service is up.
		if (!online.await(10, TimeUnit.SECONDS)) {
			System.out.println("not online");
			System.exit(1);
		}
		System.out.println("queryGroupList " + sdk.queryGroupList());
		System.out.println("fnRegister " + sdk.fnRegister("08612345"));
		// A one-element array lets the callback store the call id; if it never ran within the 4
		// seconds, endCall gets null.
		String[] callId = new String[1];
		System.out.println("makeCall " + sdk.makeCall(1, "", "1002", 4, id -> callId[0] = id));
		Thread.sleep(4000);
		System.out.println("endCall " + sdk.endCall(callId[0], ""));
		Thread.sleep(1000);
		System.out.println("stopService " + sdk.stopService(1));
		Thread.sleep(1000);
		System.out.println("unInitialize " + sdk.unInitialize());
		System.exit(0);
	}

	/** Prints arrays and lists element by element: a List<String[]> reads [[2, 5010001200, ...], ...]. */
	static String show(Object o) {
		if (o instanceof Object[]) {
			o = Arrays.asList((Object[]) o);
		}
		if (!(o instanceof Iterable)) {
			return String.valueOf(o);
		}
		StringJoiner j = new StringJoiner(", ", "[", "]");
		for (Object e : (Iterable<?>) o) {
			j.add(show(e));
		}
		return j.toString();
	}
}
