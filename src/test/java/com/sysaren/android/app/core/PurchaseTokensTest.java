/*
 * Checks how the core converts older stored purchase tokens at start and how it keeps new ones.
 * Each test seeds or leaves empty the 'sttSettings' preferences, starts the app through AppHost,
 * and reads the tokens back from MyApp's service as a JSON object keyed by token. tearDown stops
 * the host, so every test begins with a fresh core that loads the preferences again.
 */
package com.sysaren.android.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.common.MyApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Purchase tokens as the core keeps them: older stored forms are converted at start, new tokens
 * wait for the server with their kind's pending flag.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTokensTest {
	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * Opens the same preferences file the core loads at start; a seeding write is committed before
	 * AppHost.start() so the core sees it.
	 */
	private static SharedPreferences prefs() {
		return AppHost.app().getSharedPreferences("sttSettings", Context.MODE_PRIVATE);
	}

	@Test
	public void skuTokenMapIsConvertedByProductKind() throws Exception {
		// Of these four entries only two survive: the unknown 'other' id and the trial entry with
		// an empty token are dropped. The kind is kept as pv, 1 for the premium token and 2 for
		// the subscription.
		prefs().edit().putString("PvTokens", "{\"sysaren_premium\":\"tokP\",\"sysaren_subscription1m\":\"tokS\",\"other\":\"tokX\",\"sysaren_trial\":\"\"}").commit();
		AppHost.start();

		JSONObject tokens = new JSONObject(MyApp.getService().getTokensString());
		assertEquals(2, tokens.length());
		assertEquals(1, tokens.getJSONObject("tokP").getInt("pv"));
		assertEquals("sysaren_subscription1m", tokens.getJSONObject("tokS").getString("sku"));
		assertEquals(2, tokens.getJSONObject("tokS").getInt("pv"));
		// saved in the current form, the old one removed
		assertFalse(prefs().contains("PvTokens"));
		// The converted map is written under PvTokens2, so the stored copy also holds 2 entries.
		assertEquals(2, new JSONObject(prefs().getString("PvTokens2", "{}")).length());
	}

	@Test
	public void singleOldTokensBecomePremiumAndAnywhere() throws Exception {
		// Each single-token key maps to a fixed product: PvToken to premium, PvToken2 to anywhere.
		prefs().edit().putString("PvToken", "tok1").putString("PvToken2", "tok2").commit();
		AppHost.start();

		JSONObject tokens = new JSONObject(MyApp.getService().getTokensString());
		assertEquals("sysaren_premium", tokens.getJSONObject("tok1").getString("sku"));
		assertEquals("sysaren_anywhere", tokens.getJSONObject("tok2").getString("sku"));
		assertFalse(prefs().contains("PvToken"));
	}

	@Test
	public void newTokensWaitForTheServerAndOldOnesAreRemoved() throws Exception {
		AppHost.start();
		// With no tokens stored the string is null, not an empty JSON object.
		assertNull(MyApp.getService().getTokensString());

		assertTrue(MyApp.getService().addPurchaseToken("sysaren_premium", "t1", "o1", 1000L, 0));
		// Adding the same token a second time returns false and leaves the flags as they were.
		assertFalse(MyApp.getService().addPurchaseToken("sysaren_premium", "t1", "o1", 1000L, 0));
		// The flags grow with each kind added: 4 after the premium token, then 6 once the yearly
		// subscription adds its bit 2.
		assertEquals(4, MyApp.getService().getPvFlags());
		assertTrue(MyApp.getService().addPurchaseToken("sysaren_subscription1y", "t2", "o2", 5000L, 0));
		assertEquals(6, MyApp.getService().getPvFlags());
		// no purchase is active until the server says so
		assertEquals(0, MyApp.getService().getPv());

		// only the premium token older than 2000
		assertTrue(MyApp.getService().removeOldTokens(1, 2000L));
		JSONObject tokens = new JSONObject(MyApp.getService().getTokensString());
		assertFalse(tokens.has("t1"));
		assertTrue(tokens.has("t2"));
		// Kind 2 with the same cutoff finds nothing: t2's time 5000 is not older than 2000, so the
		// call returns false and t2 stays.
		assertFalse(MyApp.getService().removeOldTokens(2, 2000L));
	}
}
