/*
 * Checks the SDK's payment flows. These are GMPay's choice of pay screen by package type and
 * PaymentMode, the web pay page's JavaScript bridge to each payment provider, the balance screen,
 * the official Google Play path on the game's own activity, and the signed pay API calls. Most
 * tests start through pay(), which logs in payer001 and calls GMPay for item01 on server 7 as role
 * Hero. The callbacks that the game would receive are recorded as strings in results, in order.
 * Each provider SDK class is set paid or unpaid through setPaid, and payScreenPaid hands its
 * started screen back, so the outcome follows that flag.
 */
package com.quadanor.sdk;

import static com.quadanor.sdk.AccountScreensTest.text;
import static com.quadanor.sdk.LoginTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.mol.payment.MOLPayment;
import com.quadanor.sdk.ac.GMGooglePayActivity;
import com.quadanor.sdk.ac.GMOpenViewActivity;
import com.quadanor.sdk.ac.GMPayActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tw.com.mycard.paymentsdk.MyCardSDK;

public class PayTest extends SdkTest {
	/**
	 * A CopyOnWriteArrayList, because the callbacks may arrive on SDK threads while waitFor reads
	 * the list on the test thread.
	 */
	final List<String> results = new CopyOnWriteArrayList<>();
	/**
	 * Each callback is recorded as "success <data>" or "error <msg>", so a test can assert the
	 * whole sequence, e.g. ["success GM42", "error fail"].
	 */
	final GMInterface.GMPayResult game = new GMInterface.GMPayResult() {
		@Override
		public void OnSuccess(Object Data) {
			results.add("success " + Data);
		}

		@Override
		public void OnError(String Msg) {
			results.add("error " + Msg);
		}
	};
	/**
	 * Set by pay(), so that tests can build expected URLs with the user's UserKey.
	 */
	Map<String, String> user;

	/** A logged-in player on a game started with the package type, paying for item01 as role Hero. */
	Activity pay(String packageType) throws InterruptedException {
		Activity game = game();
		GMApp app = startGame(game, packageType);
		user = loggedIn("payer001");
		// Arguments are item01, server 7, role role9 named Hero, level 12 and extra "extra1"; the
		// first test checks that the role name and level are kept.
		app.GMPay("item01", "7", "role9", "Hero", 12, "extra1", this.game);
		return game;
	}

	/** The stand-in screen that the activity started (on a thread of the SDK's), handed back with RESULT_OK. */
	static Intent payScreenPaid(Activity from) throws InterruptedException {
		// The screen is started from an SDK thread, so the test waits for it before taking it.
		waitFor("the payment screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent screen = shadowOf(from).getNextStartedActivity();
		// The started intent is returned as its own result data, so the extras on it, such as
		// MyCard's PaySDK_Result, reach the caller. The result code is always RESULT_OK; paid or
		// unpaid comes from the setPaid flag, which is why the unpaid tests still fail.
		shadowOf(from).receiveResult(screen, Activity.RESULT_OK, screen);
		return screen;
	}

	void assertPaidAndChecked(Activity screen) throws InterruptedException {
		waitFor("the pay screen to close", screen::isFinishing);
		// results[0] is "success <OrderSN>", so stripping the prefix leaves the order's serial
		// number.
		String orderSN = results.get(0).substring("success ".length());
		assertEquals("callback", server.lastRequest("/v2/SDKPayAPI.ashx").get("Action"));
		// Moves the main looper's clock on five seconds, so a pay check posted with a delay up to
		// that long gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the pay check", () -> "Payment successful".equals(ShadowToast.getTextOfLatestToast()));
		// The check is the last pay API request and must name the same order that the callback
		// reported.
		assertEquals(orderSN, server.lastRequest("/v2/SDKPayAPI.ashx").get("OrderSN"));
	}

	static GMPayActivity page(Activity screen) {
		WebView webView = screen.findViewById(Comm.getIdResIDByName(screen, "webView"));
		// The pay activity registers itself as the "Android" JavaScript interface, hence the cast
		// to GMPayActivity.
		return (GMPayActivity) shadowOf(webView).getJavascriptInterface("Android");
	}

	@Test
	public void gmPayKeepsTheRoleAndOpensThePayScreenOfThePaymentMode() throws Exception {
		Activity game = pay("googleplay");
		// The googleplay package type opens GMGooglePayActivity first.
		next(game, GMGooglePayActivity.class);
		assertEquals("Hero", new GMData(game).get("RoleName"));
		assertEquals("12", new GMUsersManage(game).getCurrentLogin("").get("RoleLevel"));

		// With PaymentMode "0", the same package type opens the web pay screen instead.
		GMApp.getGMConfig().set("PaymentMode", "0");
		new GMApp(game, gmKey(), "googleplay").GMPay("item02", "7", "role9", "Hero", 13, "", this.game);
		next(game, GMPayActivity.class);
		// The new item code is kept in GMData, replacing item01.
		assertEquals("item02", new GMData(game).get("ItemCode"));
	}

	@Test
	public void payPageOpensWithTheOrderAndClosesWithTheResult() throws Exception {
		// The quadanor package type goes straight to the web pay screen.
		GMPayActivity pay = next(pay("quadanor"), GMPayActivity.class);
		WebView webView = pay.findViewById(Comm.getIdResIDByName(pay, "webView"));
		String url = shadowOf(webView).getLastLoadedUrl();
		// Extra is sent Base64-encoded, and PayTypeList 1,36 comes from the default config. The
		// value after _t varies between runs, so the URL is checked with startsWith, and GameId
		// and SystemId, which follow it, are checked with contains.
		String expected = "http://127.0.0.1:" + server.port() + "/APPRecharge?UserKey=" + user.get("UserKey")
				+ "&ServerId=7&ItemCode=item01&RoleId=role9&RoleName=Hero&RoleLevel=12&PayTypeList=1,36&isSelectGame=0"
				+ "&isSelectPackage=0&isSelectArea=0&isSelectCard=0&Extra=" + GMEncrypt.Base64EnCoding("extra1") + "&_t=";
		assertTrue(url, url.startsWith(expected) && url.contains("&GameId=100061&SystemId=3&"));

		// OpenView must open GMOpenViewActivity with the link as its URL extra.
		page(pay).OpenView("http://127.0.0.1/help");
		Intent view = shadowOf(pay).getNextStartedActivity();
		assertEquals(GMOpenViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("http://127.0.0.1/help", view.getStringExtra("URL"));

		// Code 0 reports success with the given order code; any other code reports "error fail";
		// the screen finishes either way.
		page(pay).ClosePay(0, "GM42");
		page(pay).ClosePay(1, "");
		assertEquals(List.of("success GM42", "error fail"), results);
		assertTrue(pay.isFinishing());
	}

	@Test
	public void payPageTakesThePaysTypeListOfTheDevicesCountry() throws Exception {
		// PayTypeList may map country codes to lists; the page is expected to take the US entry,
		// the device's country here, over Default.
		server.configExtras.put("PayTypeList", "{\"Default\":\"1\",\"US\":\"36,169\"}");
		GMPayActivity pay = next(pay("quadanor"), GMPayActivity.class);
		WebView webView = pay.findViewById(Comm.getIdResIDByName(pay, "webView"));
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("&PayTypeList=36,169&"));
	}

	@Test
	public void payPageGooglePlayPaysAndChecks() throws Exception {
		GMPayActivity pay = next(pay("quadanor"), GMPayActivity.class);
		IabHelper.setPaid(true);
		page(pay).OpenGooglePlay("");
		Intent purchase = payScreenPaid(pay);
		assertEquals(IabHelper.PURCHASE_ACTION, purchase.getAction());
		// Google Play orders opened from the pay page are created with PayType 13.
		assertEquals("13", server.requests.stream().filter(r -> "create".equals(r.get("Action"))).findFirst().get().get("PayType"));
		assertPaidAndChecked(pay);
	}

	@Test
	public void payPageGooglePlayUnpaidShowsTheFailure() throws Exception {
		GMPayActivity pay = next(pay("quadanor"), GMPayActivity.class);
		page(pay).OpenGooglePlay("");
		// IabHelper is left unpaid, so the purchase fails and the game gets no callback.
		payScreenPaid(pay);
		waitFor("the failure", () -> "Purchase failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(), results);
	}

	@Test
	public void payPageMyCardPaysWithItsAuthCode() throws Exception {
		GMPayActivity pay = next(pay("quadanor"), GMPayActivity.class);
		MyCardSDK.setPaid(true);
		page(pay).OpenMyCardPay("");
		Intent screen = payScreenPaid(pay);
		waitFor("the pay screen to close", pay::isFinishing);
		// The auth code returned in PaySDK_Result is sent to the platform as the callback's Verify
		// value.
		assertTrue(screen.getStringExtra("PaySDK_Result").contains(server.lastRequest("/v2/SDKPayAPI.ashx").get("Verify")));
		assertPaidAndChecked(pay);
	}

	@Test
	public void payPageMyCardUnpaidShowsPayCancel() throws Exception {
		GMPayActivity pay = next(pay("quadanor"), GMPayActivity.class);
		page(pay).OpenMyCardPay("");
		payScreenPaid(pay);
		waitFor("the cancel", () -> "Payment cancelled".equals(ShadowToast.getTextOfLatestToast()));
		// An unpaid MyCard payment never reaches the callback step, so "create" stays the last pay
		// API action.
		assertEquals("create", server.lastRequest("/v2/SDKPayAPI.ashx").get("Action"));
	}

	@Test
	public void payPageMyCardCallbackErrorShowsItsText() throws Exception {
		GMPayActivity pay = next(pay("quadanor"), GMPayActivity.class);
		MyCardSDK.setPaid(true);
		page(pay).OpenMyCardPay("");
		// Waiting until the screen has started, and so the order exists, before the reset means
		// the callback then names an order the server no longer knows; the server answers with
		// error 3.
		waitFor("the payment screen", () -> shadowOf(pay).peekNextStartedActivity() != null);
		server.reset();
		payScreenPaid(pay);
		waitFor("the error", () -> "Payment error 3: unknown order".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(), results);
	}

	@Test
	public void payPageMolCardAndWalletPay() throws Exception {
		GMPayActivity pay = next(pay("quadanor"), GMPayActivity.class);
		page(pay).OpenMOLCardPay("");
		// An unpaid MOL card payment shows the provider's status in the toast.
		waitFor("the refusal", () -> "Mol payment error:UNPAID".equals(ShadowToast.getTextOfLatestToast()));

		MOLPayment.setPaid(true);
		// The MOL wallet starts no screen here; a paid wallet finishes the pay screen directly and
		// creates the order with PayType 16.
		page(pay).OpenMOLWallet("");
		waitFor("the pay screen to close", pay::isFinishing);
		assertEquals("success " + server.lastRequest("/v2/SDKPayAPI.ashx").get("OrderSN"), results.get(0));
		assertEquals("16", server.lastRequest("/v2/SDKPayAPI.ashx").get("PayType"));
	}

	@Test
	public void payPageItemCodeReplacesTheItemOnlyWhenPackagesAreSelected() throws Exception {
		GMPayActivity pay = next(pay("quadanor"), GMPayActivity.class);
		// Without isSelectPackage, the code the page passes is ignored and the order keeps item01.
		page(pay).OpenMyCardPay("item99");
		waitFor("the order", () -> server.lastRequest("/v2/SDKPayAPI.ashx") != null);
		assertEquals("item01", server.lastRequest("/v2/SDKPayAPI.ashx").get("ItemCode"));

		GMApp.getGMConfig().set("isSelectPackage", "1");
		page(pay).OpenMOLCardPay("item99");
		// The wait is on PayType 16 so that it skips MyCard's earlier order and sees the MOL one.
		waitFor("the order", () -> "16".equals(server.lastRequest("/v2/SDKPayAPI.ashx").get("PayType")));
		assertEquals("item99", server.lastRequest("/v2/SDKPayAPI.ashx").get("ItemCode"));
	}

	@Test
	public void payPageWithoutNetworkShowsNetworkError() throws Exception {
		GMPayActivity pay = next(pay("quadanor"), GMPayActivity.class);
		// With no active network the SDK must show the error before sending any pay API request.
		shadowOf((ConnectivityManager) pay.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		page(pay).OpenMOLWallet("");
		waitFor("the error", () -> "No network connection".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, server.lastRequest("/v2/SDKPayAPI.ashx"));
	}

	@Test
	public void googlePayScreenShowsTheCashAndPaysFromTheBalance() throws Exception {
		// The item costs 60 against the balance of 100 that the screen shows as text_cash.
		server.prices.put("item01", 60);
		GMGooglePayActivity pay = next(pay("googleplay"), GMGooglePayActivity.class);
		assertEquals("payer001", text(pay, "text_username"));
		// The balance is loaded in the background, so the test waits for the text before pressing.
		waitFor("the cash", () -> text(pay, "text_cash").equals("100"));
		press(pay, "Pay from balance");
		waitFor("the payment", pay::isFinishing);
		waitFor("the toast", () -> "Payment successful".equals(ShadowToast.getTextOfLatestToast()));
		// A paid order's serial number begins with "GM".
		assertTrue(results.get(0), results.get(0).startsWith("success GM"));
	}

	@Test
	public void googlePayScreenShowsTheBalanceError() throws Exception {
		// At 160 the item costs more than the balance of 100, so paying from balance fails and the
		// game gets "error fail".
		server.prices.put("item01", 160);
		GMGooglePayActivity pay = next(pay("googleplay"), GMGooglePayActivity.class);
		waitFor("the cash", () -> text(pay, "text_cash").equals("100"));
		press(pay, "Pay from balance");
		waitFor("the error", () -> "Not enough balance".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("error fail"), results);
	}

	@Test
	public void googlePayScreenPaysOnGooglePlayAndCloses() throws Exception {
		GMGooglePayActivity pay = next(pay("googleplay"), GMGooglePayActivity.class);
		waitFor("the cash", () -> text(pay, "text_cash").equals("100"));
		IabHelper.setPaid(true);
		press(pay, "Google Play");
		payScreenPaid(pay);
		assertPaidAndChecked(pay);

		// A screen built without GMPay's intent still offers Close, which finishes it.
		GMGooglePayActivity closing = Robolectric.buildActivity(GMGooglePayActivity.class).setup().get();
		press(closing, "Close");
		assertTrue(closing.isFinishing());
	}

	@Test
	public void officialGooglePlayPaysOnTheGamesActivity() throws Exception {
		// PaymentMode 1 makes GMPay buy through IabHelper on the game's own activity, with no SDK
		// screen in between.
		server.configExtras.put("PaymentMode", "1");
		IabHelper.setPaid(true);
		Activity game = pay("quadanor");
		waitFor("the purchase screen", () -> shadowOf(game).peekNextStartedActivity() != null);
		Intent purchase = shadowOf(game).getNextStartedActivity();
		assertEquals("item01", purchase.getStringExtra("sku"));
		// handleActivityResult returns true when it handled the request code. The purchase's
		// payload is the order serial number, which the game receives on success.
		assertTrue(GMApp.mIabHelper.handleActivityResult(GMApp.GMGoogplay_RequestCode, Activity.RESULT_OK, purchase));
		waitFor("the game's result", () -> !results.isEmpty());
		assertEquals("success " + purchase.getStringExtra("payload"), results.get(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the pay check", () -> "Payment successful".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void officialGooglePlayUnpaidShowsPurchaseFailure() throws Exception {
		server.configExtras.put("PaymentMode", "1");
		Activity game = pay("quadanor");
		waitFor("the purchase screen", () -> shadowOf(game).peekNextStartedActivity() != null);
		GMApp.mIabHelper.handleActivityResult(GMApp.GMGoogplay_RequestCode, Activity.RESULT_OK, shadowOf(game).getNextStartedActivity());
		waitFor("the failure", () -> "Purchase failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(), results);
	}

	/**
	 * Routes GMAPI's answers into the same results list as the game's pay callbacks.
	 */
	final GMAPI.APIResult api = new GMAPI.APIResult() {
		@Override
		public void OnSuccess(Object Data) {
			game.OnSuccess(Data);
		}

		@Override
		public void OnError(String Msg) {
			game.OnError(Msg);
		}
	};

	@Test
	public void payApiCallsPostTheSignedHashAndShowTheErrorCodesText() throws Exception {
		Activity game = game();
		startGame(game, "googleplay");
		// No player is logged in, so these values are set directly and the request goes out with
		// an empty UserKey.
		GMApp.setServerId("7");
		GMApp.setRoleLevel(5);
		new GMAPI(game).GMPay_CreateOrder(GMAPI.GMPayType.CT_Google手機支付, "", api);
		waitFor("the answer", () -> results.size() == 1);
		// With no user the platform answers error 2, which the SDK passes on as "Payment error 2:
		// unknown user".
		assertEquals("error Payment error 2: unknown user", results.get(0));

		new GMAPI(game).GMPay_Callback(GMAPI.GMPayType.CT_MOL手機支付, "GM-none", "", "", api);
		waitFor("the answer", () -> results.size() == 2);
		assertEquals("error Payment error 3: unknown order", results.get(1));
		// Hash decodes to the query string followed by "&Sign=" and its signature.
		String[] hash = GMEncrypt.Base64Decoding(server.lastRequest("/v2/SDKPayAPI.ashx").get("Hash")).split("&Sign=");
		assertTrue(hash[0], hash[0].startsWith("Action=callback&UserKey=&ServerId=7&PayType=16&OrderSN=GM-none&") && hash[0].contains("&GameId=100061&"));
		// The signature is the upper-case MD5 of the query with the PayKey from gmKey appended.
		assertEquals(GMEncrypt.MD5(hash[0] + "test-pay-key").toUpperCase(), hash[1]);
	}

	@Test
	public void balanceAndPayApiReportAnErrorWhenThePlatformGivesNoAnswer() throws Exception {
		String down = "http://127.0.0.1:" + server.port() + "/down";
		// Both the API domain and the pay API URL point at a path with no answer, so each call
		// must report "Error".
		server.configExtras.put("APIDomain", "\"" + down + "\"");
		server.configExtras.put("PayAPIURL", "\"" + down + "/v2/SDKPayAPI.ashx\"");
		Activity game = game();
		startGame(game, "googleplay");
		new GMAPI(game).getBalance(api);
		waitFor("the balance's answer", () -> results.size() == 1);
		new GMAPI(game).GMPay_Result("GM-none", api);
		waitFor("the pay API's answer", () -> results.size() == 2);
		assertEquals(List.of("error Error", "error Error"), results);
	}

	@Test
	public void payCheckShowsFailForAnUnpaidOrder() throws Exception {
		startGame(game(), "googleplay");
		// Checks an order that was never paid, without opening any pay screen.
		GMApp.GMPay_CheckResult("GM-none");
		// The check runs after a delay, so the looper clock is moved on before the toast is
		// awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the check", () -> "payment fail".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("payresult", server.lastRequest("/v2/SDKPayAPI.ashx").get("Action"));
	}
}
