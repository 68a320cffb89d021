/*
 * Robolectric tests of the activity's billing calls against a PlayStore test store holding two JPY
 * products. Each test starts a fresh activity whose purchase ids are saved in a temporary folder.
 * The tests cover setup with nothing owned, price lookup that tolerates duplicate and unsold ids,
 * a saved id outliving a cancelled purchase until it is ended, refusal of a paid purchase whose
 * signature fails, and an unsold product that never opens a purchase screen.
 */
package zallelia.arrow.plugin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	@Rule
	public TemporaryFolder saveDir = new TemporaryFolder();

	private PlayStore store;
	private ExtendedUnityPlayerActivity activity;

	@Before
	public void startActivity() throws Exception {
		store = new PlayStore(RuntimeEnvironment.getApplication());
		// Amounts are in micros: 120 yen is 120 × 1,000,000 = 120000000, which
		// getPriceAmountMicrosIAB later returns as text.
		store.addProduct("gem_a", "¥120", 120000000L, "JPY");
		store.addProduct("gem_b", "¥480", 480000000L, "JPY");
		activity = startWithSavePath();
	}

	private ExtendedUnityPlayerActivity startWithSavePath() throws Exception {
		ExtendedUnityPlayerActivity a = UnityHost.start(store);
		a.setSaveFilePath(saveDir.getRoot().getPath());
		return a;
	}

	private String savedIds() throws Exception {
		// The file zbts holds the ids given at purchase start as JSON keyed by product id, read
		// here as UTF-8.
		return new String(Files.readAllBytes(new File(saveDir.getRoot(), "zbts").toPath()), "UTF-8");
	}

	@Test
	public void setupFindsNothingOwned() throws Exception {
		assertTrue(activity.setupIAB());
		assertTrue(activity.isBusyIAB());
		UnityHost.settle(activity);
		assertFalse(activity.isBusyIAB());
		assertEquals(0, activity.getPurchaseCountIAB());
	}

	@Test
	public void productInfoFollowsTheRegisteredOrderWithEmptyForUnsold() throws Exception {
		// gem_b is registered twice and unsold is not on sale; the assertions show neither breaks
		// the lookup.
		activity.registryInfomationListIAB("gem_b");
		activity.registryInfomationListIAB("unsold");
		activity.registryInfomationListIAB("gem_b");
		activity.registryInfomationListIAB("gem_a");
		assertTrue(activity.startInfomationIAB());
		UnityHost.settle(activity);

		assertEquals("¥480", activity.getPriceStringIAB("gem_b"));
		assertEquals("¥120", activity.getPriceStringIAB("gem_a"));
		assertEquals("120000000", activity.getPriceAmountMicrosIAB("gem_a"));
		// A product without store details answers with empty strings, not null.
		assertEquals("", activity.getPriceStringIAB("unsold"));
		assertEquals("", activity.getPriceAmountMicrosIAB("unsold"));
		assertEquals("JPY", activity.getStoreCurrencyString());
	}

	@Test
	public void cancelledPurchaseKeepsOnlyTheSavedIdUntilEnded() throws Exception {
		assertTrue(activity.startPurchaseIAB("gem_a", "zb-1"));
		assertTrue(activity.isPurchasingIAB("gem_a"));
		// The id is written to the file as soon as the purchase starts, before any result arrives.
		assertEquals("{\"gem_a\":\"zb-1\"}", savedIds());
		UnityHost.settle(activity);

		assertFalse(activity.isPurchasedIAB("gem_a"));
		// With no purchase from the store, the state reads -1 and the receipt is empty, yet the
		// saved id is still returned.
		assertEquals(-1, activity.getPurchaseStateIAB("gem_a"));
		assertEquals("", activity.getReceiptIAB("gem_a"));
		assertEquals("zb-1", activity.getZBTransactionIDIAB("gem_a"));

		// A new activity reads the ids back when billing is set up.
		ExtendedUnityPlayerActivity next = startWithSavePath();
		next.setupIAB();
		UnityHost.settle(next);
		assertEquals(1, next.getPurchaseCountIAB());
		assertEquals("gem_a", next.getProductIDIAB(0));

		assertTrue(next.endPurchaseIAB("gem_a"));
		assertEquals(0, next.getPurchaseCountIAB());
		// Ending the purchase removes its id, leaving an empty JSON object in the file.
		assertEquals("{}", savedIds());
	}

	@Test
	public void paidPurchaseWhoseSignatureFailsIsRefused() throws Exception {
		activity.startPurchaseIAB("gem_b", "zb-2");
		Intent paid = new Intent()
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"o-1\",\"productId\":\"gem_b\",\"purchaseState\":0,\"developerPayload\":\"zb-2\",\"purchaseToken\":\"t-1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// This result under request code 10001 is taken as the purchase screen's, which the busy
		// flag clearing afterwards shows.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, paid);

		assertFalse(activity.isBusyIAB());
		assertFalse(activity.isPurchasedIAB("gem_b"));
		assertEquals("", activity.getStoreTransactionIDIAB("gem_b"));
		// The refused purchase still counts once, because its id from startPurchaseIAB stays
		// saved.
		assertEquals(1, activity.getPurchaseCountIAB());
	}

	@Test
	public void unsoldProductCannotBeBought() throws Exception {
		activity.startPurchaseIAB("unsold", "zb-3");
		UnityHost.settle(activity);
		// The store refuses the unsold id, so no purchase screen is ever started.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(activity.isPurchasedIAB("unsold"));
	}
}
