package zallelia.arrow.plugin.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;

/**
 * The example host: it does Unity's and Android's part and no more. It binds the store
 * stand-in for the billing intent, starts the activity, then runs the calls file given as
 * -Dcalls, one JSON array a line: ["method", arg, ...], where "store." before a name calls the
 * store stand-in. Not a test (it matches no surefire pattern); run it with
 * mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	private static final long SETTLE_MILLIS = 10000;

	@Test
	public void run() throws Exception {
		// The plug-in replaces System.out at start; the host and the log keep the one it had.
		PrintStream out = System.out;
		// Robolectric's Log output, including the "Unity" lines of UnitySendMessage, goes to the
		// kept stream, so it interleaves with the printed answers.
		ShadowLog.stream = out;
		PlayStore store = new PlayStore(RuntimeEnvironment.getApplication());
		ExtendedUnityPlayerActivity activity = start(store);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			Object answer;
			try {
				JSONArray call = new JSONArray(line);
				String name = call.getString(0);
				// "store.addProduct" calls addProduct on the store. A name with no dot, such as
				// "purchase", gives indexOf -1 and substring(0), the whole name, on the activity.
				answer = invoke(name.startsWith("store.") ? store : activity, name.substring(name.indexOf('.') + 1), call);
				// Only a call that returned is settled; a failed one goes straight to the
				// printout.
				settle(activity);
			} catch (InvocationTargetException e) {
				// Prints the called method's own exception rather than the reflection wrapper.
				answer = "error: " + e.getCause();
			} catch (Exception e) {
				answer = "error: " + e;
			}
			out.println(line + " -> " + answer);
		}
	}

	/** Binds the store for the billing intent, gives the device an ANDROID_ID and starts the activity. */
	static ExtendedUnityPlayerActivity start(PlayStore store) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Binding with this exact package-qualified intent hands back the store object itself, so
		// its asInterface finds the local interface.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", PlayStore.class.getName()), store);
		// A fresh random ANDROID_ID each run.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
				Long.toHexString(new SecureRandom().nextLong()));
		ExtendedUnityPlayerActivity activity = Robolectric.buildActivity(ExtendedUnityPlayerActivity.class).setup().get();
		settle(activity);
		return activity;
	}

	/**
	 * Runs the main looper until the plug-in is no longer busy, starting each screen that it
	 * started for a result and handing that screen's result back.
	 */
	static void settle(ExtendedUnityPlayerActivity activity) throws Exception {
		long end = System.currentTimeMillis() + SETTLE_MILLIS;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			answerScreens(activity);
			if (!activity.isBusyIAB() && !activity.IsSafetyNetConnecting()) {
				return;
			}
			// Gives work on other threads time to post back before the next idle.
			Thread.sleep(5);
		} while (System.currentTimeMillis() < end);
		throw new IllegalStateException("still busy after " + SETTLE_MILLIS + " ms");
	}

	private static void answerScreens(Activity activity) throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult started;
		// Loops until none are left, so a screen started while a result is handed back is answered
		// too.
		while ((started = shadow.getNextStartedActivityForResult()) != null) {
			// Needs an explicit component; an intent without one fails here and the failure leaves
			// settle.
			Activity screen = Robolectric.buildActivity(
					Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
					started.intent).setup().get();
			shadow.callOnActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
	}

	private static Object invoke(Object target, String name, JSONArray call) throws Exception {
		// Public methods only, inherited ones included. The first one whose name and argument
		// count match is called, so same-arity overloads are not told apart.
		for (Method m : target.getClass().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(name) || types.length != call.length() - 1) {
				continue;
			}
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; ++i) {
				Object v = call.get(i + 1);
				// ["store.addProduct","gem","$1",990000,"USD"] gives "gem", "$1", 990000L, "USD".
				// A JSON string for an int fails its Number cast, and any other type gets a
				// String.
				args[i] = (v == JSONObject.NULL) ? null
						: (types[i] == int.class) ? (Object) ((Number) v).intValue()
						: (types[i] == long.class) ? (Object) ((Number) v).longValue()
						: String.valueOf(v);
			}
			return m.invoke(target, args);
		}
		throw new NoSuchMethodException(name + " with " + (call.length() - 1) + " arguments");
	}
}
