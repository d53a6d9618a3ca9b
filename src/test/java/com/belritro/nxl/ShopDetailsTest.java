/*
 * Runs ShopDetails for shop 7 under Robolectric against a JDK HttpServer on a free loopback port.
 * setUp fills answers with bodies keyed by path prefix, points nxl.server at the server and logs
 * bob in; any path without an answer gets a 40 by 20 PNG, and every request is recorded in
 * requests. Tests change answers or the login before opening a screen, then use await, which idles
 * the main looper, to wait for results and check views, started intents, toasts and dialogs. hold
 * lets a test keep every answer waiting.
 */
package com.belritro.nxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.fangJDSliding.CatalogueActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * ShopDetails started as the app starts it, with the mall API answered on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopDetailsTest {

	private HttpServer server;
	private String base;
	/** Answers by the start of the request's path and query; the first that matches is sent. */
	private final Map<String, String> answers = new LinkedHashMap<String, String>();
	/**
	 * Written from the server's handler thread and read from the test thread, hence synchronized.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Answers wait until this is counted down. */
	private volatile CountDownLatch hold = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		// An all-black 40 by 20 image; it is the fallback body, so every image URL without an
		// answer decodes at that size.
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Port 0 lets the system pick a free port, read back below into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestURI().toString();
			requests.add(request);
			try {
				// Blocks before any answer is chosen; the default latch of count 0 lets requests
				// through at once.
				hold.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] body = png.toByteArray();
			// Prefixes are tried in insertion order, and a put that replaces an existing key keeps
			// its place; a request starting with /api/product1/type/?type=4& gets the Tea list.
			for (Map.Entry<String, String> answer : answers.entrySet()) {
				if (request.startsWith(answer.getKey())) {
					body = answer.getValue().getBytes("UTF-8");
					break;
				}
			}
			// The length is the body's byte count; an empty answer gives 0, which HttpServer
			// treats as chunked, and close then ends it with no bytes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set before any screen starts, since HttpConn reads the property on each request.
		System.setProperty("nxl.server", base);
		gallery("{Value: '" + base + "/g1.png'}, {Value: '" + base + "/g2.png'}");
		// Logging in as the MemLoginID here, alice, is what makes the collect button give the
		// own-shop toast; Count 12 becomes the all text.
		answers.put("/api/product/list/-1?", "{Count: '12', Data: [{MemLoginID: 'alice'}]}");
		answers.put("/api/product1/type/?type=4&", "{Count: '5', Data: [{Guid: 'g4', Name: 'Tea', ShopPrice: 3.5, OriginalImage: '"
				+ base + "/p4.png'}]}");
		answers.put("/api/product1/type/?type=1&", "{Count: '2', Data: [{Guid: 'g1', Name: 'Soap', ShopPrice: 10, OriginalImage: '"
				+ base + "/p1.png'}, {Guid: 'g2', Name: 'Salt', ShopPrice: 1, OriginalImage: ''}]}");
		// HaoPingLV 98.5 must appear with two decimals, and the banner and pic URLs fall through
		// to the PNG.
		answers.put("/api/shopsinfo/7", "{Shop: {ShopName: 'Seven', HaoPingLV: 98.5, Banner: '" + base
				+ "/banner.png', Pic: '" + base + "/pic.png'}}");
		answers.put("/api/Shopcollect/Check?", "{return: 'false'}");
		answers.put("/api/Shopcollect/Add?", "{return: '200'}");
		// Every test starts logged in as bob unless it calls login again before opening a screen.
		login("bob", true);
	}

	@After
	public void tearDown() {
		// Releases handlers still blocked on hold before the server stops.
		hold.countDown();
		server.stop(0);
	}

	private void gallery(String images) {
		// Replacing the same key keeps its position among the prefixes.
		answers.put("/api/ShopGGlistNew/7/0", "{ImageList: [" + images + "]}");
	}

	private void login(String name, boolean islogin) {
		// commit writes synchronously, so the next screen started reads these values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("name", name).putBoolean("islogin", islogin).commit();
	}

	/** Starts the screen for shop 7 as the app does. */
	private static ActivityController<ShopDetails> screen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDetails.class)
				.putExtra("shopid", "7");
		// setup runs create, start and resume, which begins the screen's requests.
		return Robolectric.buildActivity(ShopDetails.class, intent).setup();
	}

	private static ShopDetails start() {
		return screen().get();
	}

	/** Idles the main looper until every answer has been shown. */
	private static ShopDetails loaded(ShopDetails activity) {
		// Only non-emptiness is checked for the texts, and textView2 not at all; the grids and
		// images need only some content.
		await(() -> {
			for (int id : new int[] { R.id.all, R.id.textView1, R.id.newgoods, R.id.youhui, R.id.but_colshop }) {
				if (text(activity.findViewById(id)).isEmpty()) {
					return false;
				}
			}
			return ((GridView) activity.findViewById(R.id.gridview1)).getCount() > 0
					&& ((GridView) activity.findViewById(R.id.gridview2)).getCount() > 0
					&& ((ImageView) activity.findViewById(R.id.imageView1)).getDrawable() != null
					&& ((ImageView) activity.findViewById(R.id.imageView2)).getDrawable() != null;
		});
		return activity;
	}

	private static ShopDetails open() {
		return loaded(start());
	}

	private static void await(BooleanSupplier done) {
		// Fails with timed out after 10 seconds; each pass sleeps so requests can progress, then
		// idles the main looper to run what was posted to it.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static Bitmap bitmap(ShopDetails activity, int id) {
		// Assumes the image view holds a BitmapDrawable; before loading it may be null and this
		// throws.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	private static int pages(ShopDetails activity) {
		// Reads ShopDetails' private listView by reflection; renaming the field breaks the
		// page-count checks.
		return ReflectionHelpers.<List<?>>getField(activity, "listView").size();
	}

	/** Taps the view and returns the screen it started, which must be of the given class. */
	private static Intent opens(ShopDetails activity, View view, Class<?> screen) {
		view.performClick();
		// getNextStartedActivity removes the intent it returns, so each call sees the next one;
		// with none, the line below throws NullPointerException.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void openShowsTheShop() {
		// With the latch at 1 every answer is held, so the progress dialog is still up when read.
		hold = new CountDownLatch(1);
		ActivityController<ShopDetails> screen = screen();
		ShopDetails activity = screen.get();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		hold.countDown();
		loaded(activity);
		assertFalse(progress.isShowing());
		assertEquals("12", text(activity.findViewById(R.id.all)));
		assertEquals("Seven", text(activity.findViewById(R.id.textView1)));
		// 98.5 is shown as 98.50 followed by a percent sign.
		assertEquals("好评率：98.50%", text(activity.findViewById(R.id.textView2)));
		assertEquals("5", text(activity.findViewById(R.id.newgoods)));
		assertEquals("2", text(activity.findViewById(R.id.youhui)));
		// The banner comes out 100 by 100 from the 40 by 20 PNG, while pic keeps its 40 width.
		assertEquals(100, bitmap(activity, R.id.imageView1).getWidth());
		assertEquals(100, bitmap(activity, R.id.imageView1).getHeight());
		assertEquals(40, bitmap(activity, R.id.imageView2).getWidth());
		assertTrue(requests.contains("/banner.png") && requests.contains("/pic.png"));
		// Two gallery images give 4 pages; the next test expects 3 for one image and 1 for none.
		assertEquals(4, pages(activity));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.gallerya);
		assertEquals(0, pager.getCurrentItem());
		// Five seconds of looper time advance the pager one page; after destroy, ten more leave it
		// on page 1, so the timer ends with the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, pager.getCurrentItem());
		screen.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void galleryOfOneImageIsTripledAndOfNoneShowsThePlaceholder() {
		gallery("{Value: '" + base + "/g1.png'}");
		answers.put("/api/product/list/-1?", "{Count: '0', Data: []}");
		// loaded checks only that all is non-empty, so Count 0 still completes the open.
		ShopDetails empty = open();
		assertEquals("0", text(empty.findViewById(R.id.all)));
		assertEquals(3, pages(empty));
		// The first screen stays alive; only the gallery answer changes for the second.
		gallery("");
		ShopDetails activity = open();
		assertEquals(1, pages(activity));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.gallerya);
		// With no images the single page shows shop_detail_bg2 as its background.
		assertEquals(R.drawable.shop_detail_bg2,
				shadowOf(pager.getChildAt(0).getBackground()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// A single page doesn't advance.
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void gridsListTheirTypeAndOpenTheProduct() {
		ShopDetails activity = open();
		GridView grid1 = (GridView) activity.findViewById(R.id.gridview1);
		GridView grid2 = (GridView) activity.findViewById(R.id.gridview2);
		// Cells follow the Data array, so grid1 has 1 cell though its Count is 5, and grid2 has 2.
		assertEquals(1, grid1.getCount());
		assertEquals(2, grid2.getCount());
		View cell = grid1.getAdapter().getView(0, null, grid1);
		assertEquals("Tea", text(cell.findViewById(R.id.text2)));
		// ShopPrice 3.5 gets two decimals after the currency sign; 10 becomes 10.00 below.
		assertEquals("￥3.50", text(cell.findViewById(R.id.text3)));
		// Waits until the cell's image has been requested, the contrast for the isdown_img case
		// that follows.
		await(() -> requests.contains("/p4.png"));
		// Tapping a cell starts a screen with that row's Guid as the guid extra.
		grid1.performItemClick(cell, 0, 0);
		assertEquals("g4", shadowOf(activity).getNextStartedActivity().getStringExtra("guid"));
		View cell2 = grid2.getAdapter().getView(0, null, grid2);
		assertEquals("￥10.00", text(cell2.findViewById(R.id.text3)));
		grid2.performItemClick(cell2, 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductDetails.class.getName(), next.getComponent().getClassName());
		assertEquals("g1", next.getStringExtra("guid"));
	}

	@Test
	public void isdownImgLoadsNoCellImage() {
		// With isdown_img set, cells get no image and /p4.png is never requested.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("isdown_img", true).commit();
		ShopDetails activity = open();
		GridView grid1 = (GridView) activity.findViewById(R.id.gridview1);
		View cell = grid1.getAdapter().getView(0, null, grid1);
		assertEquals("Tea", text(cell.findViewById(R.id.text2)));
		assertNull(((ImageView) cell.findViewById(R.id.img)).getDrawable());
		assertFalse(requests.contains("/p4.png"));
	}

	@Test
	public void collectAddsTheShop() {
		ShopDetails activity = open();
		// The collect state is checked with bob's name and the shop id as the query.
		assertTrue(requests.contains("/api/Shopcollect/Check?memLoginID=bob&shopid=7"));
		View button = activity.findViewById(R.id.but_colshop);
		assertEquals("收藏", text(activity.findViewById(R.id.but_colshop)));
		button.performClick();
		await(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(requests.contains("/api/Shopcollect/Add?memLoginID=bob&shopid=7"));
		assertEquals("已收藏", text(activity.findViewById(R.id.but_colshop)));
		// After a 200 answer the button switches label and background.
		assertEquals(R.drawable.shopmaingray_on, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void collectAnsweredOtherThan200SaysAlreadyCollected() {
		// An empty Add answer leaves the button unchanged; the test waits only for the progress
		// dialog to close.
		answers.put("/api/Shopcollect/Add?", "");
		ShopDetails activity = open();
		activity.findViewById(R.id.but_colshop).performClick();
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("收藏", text(activity.findViewById(R.id.but_colshop)));
		// Any other code gives the already-collected toast and label.
		answers.put("/api/Shopcollect/Add?", "{return: '500'}");
		activity.findViewById(R.id.but_colshop).performClick();
		await(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已收藏", text(activity.findViewById(R.id.but_colshop)));
	}

	@Test
	public void collectSendsNoAddWhenCollectedOwnShopOrLoggedOut() {
		// Check answering true shows the collected label, and a tap then makes no toast.
		answers.put("/api/Shopcollect/Check?", "{return: 'true'}");
		ShopDetails activity = open();
		assertEquals("已收藏", text(activity.findViewById(R.id.but_colshop)));
		activity.findViewById(R.id.but_colshop).performClick();
		assertNull(ShadowToast.getLatestToast());

		answers.put("/api/Shopcollect/Check?", "{return: 'false'}");
		// alice matches the MemLoginID in the product list answer, which gives the own-shop toast
		// instead of an Add.
		login("alice", true);
		activity = open();
		activity.findViewById(R.id.but_colshop).performClick();
		assertEquals("不能收藏自家店铺", ShadowToast.getTextOfLatestToast());

		// Logged out, each of two taps starts UserLogin, and no request ever begins with the Add
		// path.
		login("", false);
		ShopDetails loggedOut = open();
		loggedOut.findViewById(R.id.but_colshop).performClick();
		await(() -> shadowOf(loggedOut).peekNextStartedActivity() != null);
		assertEquals(UserLogin.class.getName(),
				shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		loggedOut.findViewById(R.id.but_colshop).performClick();
		await(() -> shadowOf(loggedOut).peekNextStartedActivity() != null);
		for (String request : requests) {
			assertFalse(request, request.startsWith("/api/Shopcollect/Add"));
		}
	}

	@Test
	public void browseOpensTheShopsLists() {
		ShopDetails activity = open();
		Intent search = opens(activity, activity.findViewById(R.id.lsearch), ShopSearchActivity.class);
		// Search and SearchResult get shopid as a query fragment, &shopid=7, while the list
		// screens and ShopInfo get the bare 7.
		assertEquals("&shopid=7", search.getStringExtra("shopid"));
		int[] lists = { R.id.allnew, R.id.more1, R.id.allyouhui, R.id.more2 };
		// allnew and more1 open type 4, allyouhui and more2 type 1, each with its own title.
		String[] types = { "4", "4", "1", "1" };
		String[] titles = { "新品上架", "推荐商品", "优惠商品", "优惠商品" };
		for (int i = 0; i < lists.length; i++) {
			Intent list = opens(activity, activity.findViewById(lists[i]), NewGoodsActivity2.class);
			assertEquals(types[i], list.getStringExtra("type"));
			assertEquals("7", list.getStringExtra("shopid"));
			assertEquals(titles[i], list.getStringExtra("title"));
		}
		for (int id : new int[] { R.id.allbtn, R.id.allnum }) {
			Intent all = opens(activity, activity.findViewById(id), SearchResult.class);
			assertEquals("list", all.getStringExtra("type"));
			assertEquals("&shopid=7", all.getStringExtra("shopid"));
			assertEquals("", all.getStringExtra("searchstr"));
		}
		Intent info = opens(activity, activity.findViewById(R.id.but_tolshop), ShopInfo.class);
		assertEquals("7", info.getStringExtra("shopid"));
		// ShopInfo receives the three counts exactly as shown on screen.
		assertEquals("12", info.getStringExtra("allnum"));
		assertEquals("5", info.getStringExtra("newgoods"));
		assertEquals("2", info.getStringExtra("youhui"));
	}

	private static View menu(ShopDetails activity, int id) {
		activity.findViewById(R.id.more).performClick();
		// The overflow menu is a PopupWindow; its content view holds the menu entries.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(id);
	}

	@Test
	public void topBarClosesAndItsMenuOpensScreens() {
		ShopDetails activity = open();
		// Tapping back finishes the screen.
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
		int[] menus = { R.id.menu1, R.id.menu2, R.id.menu3, R.id.menu4 };
		Class<?>[] screens = { MainActivity.class, MallActivity.class, CartActivity2.class,
				CatalogueActivity.class };
		for (int i = 0; i < menus.length; i++) {
			// Each entry both starts its screen and finishes this one, so a fresh screen is opened
			// per entry.
			activity = open();
			opens(activity, menu(activity, menus[i]), screens[i]);
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void menuAsksLoggedOutUsersToLogIn() {
		login("", false);
		ShopDetails activity = open();
		// Logged out, the mall and cart entries open UserLogin instead, marked by a mall or cart
		// extra.
		assertTrue(opens(activity, menu(activity, R.id.menu2), UserLogin.class).hasExtra("mall"));
		activity = open();
		assertTrue(opens(activity, menu(activity, R.id.menu3), UserLogin.class).hasExtra("cart"));
	}
}
