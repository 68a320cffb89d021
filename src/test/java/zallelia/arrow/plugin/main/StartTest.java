/*
 * Checks what starting the activity does: system bars hidden in sticky immersive mode, System.out
 * replaced by a NullPrintStream, billing set up, and the default uncaught-exception handler
 * wrapped in MyUncaughtExceptionHandler. It also checks that device info comes from ANDROID_ID and
 * the default locale.
 */
package zallelia.arrow.plugin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;

import com.android.vending.billing.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zallelia.arrow.plugin.io.NullPrintStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startHidesBarsSetsUpBillingAndHandsUncaughtExceptionsOn() throws Exception {
		final List<Throwable> handedOn = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The handler installed before start records what it receives, showing that
		// MyUncaughtExceptionHandler kept it as its parent.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			ExtendedUnityPlayerActivity activity = UnityHost.start(new PlayStore(RuntimeEnvironment.getApplication()));

			int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			// Masking with the three flags ignores any other visibility bits the window may have
			// set.
			assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
			assertTrue(System.out instanceof NullPrintStream);
			// The billing helper exists only once setup has succeeded.
			assertTrue(activity.startInfomationIAB());

			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler);
			RuntimeException crash = new RuntimeException("crash");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(List.of(crash), handedOn);
		} finally {
			// The handler from before the test is restored even when an assertion fails, so other
			// tests keep it.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void deviceInfoComesFromTheDeviceIdAndTheLocale() throws Exception {
		// The locale must be set before start; Locale.JAPAN gives the country JP and the currency
		// JPY.
		Locale.setDefault(Locale.JAPAN);
		ExtendedUnityPlayerActivity activity = UnityHost.start(new PlayStore(RuntimeEnvironment.getApplication()));

		String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		assertTrue(id.length() > 0);
		assertEquals(id, activity.getAndroidID());
		assertEquals("JP", activity.getCountryString());
		assertEquals("JPY", activity.getCurrencyString());
	}
}
