/*
 * Robolectric tests that drive XTAD against a local HTTP server serving two JSON app lists, a 404
 * path and small PNG images. Each test starts XTAD through start(), waits on the main looper with
 * await(), then checks the static app lists, the JSON stored in DataStore, the image cache and the
 * request count. Dialog_Enter is built from the intent that showDialog() starts, to check what it
 * shows and where a tap leads. Shared latches and flags let one test hold an image response open
 * while stop() runs.
 */
package com.TelmeTec.Fighting.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.TelmeTec.Fighting.game.bean.App;
import com.TelmeTec.Fighting.game.util.DataStore;
import com.TelmeTec.Fighting.game.util.DisplayCache;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XTADTest {

	private Application context;
	private HttpServer server;
	private String base;
	/**
	 * Counts every request that reaches the /img/ handler, so a test can tell a cached image from
	 * a fresh download.
	 */
	private final AtomicInteger imageRequests = new AtomicInteger();
	/**
	 * Released once to let a held image response go ahead; tearDown also releases it, so a blocked
	 * server thread can't hold up the server's stop.
	 */
	private final CountDownLatch imageGate = new CountDownLatch(1);
	private final CountDownLatch imageSent = new CountDownLatch(1);
	/**
	 * Volatile because the server thread reads it while the test thread sets it.
	 */
	private volatile boolean holdImage;
	/**
	 * Counts calls of the callback set with setResultForDown.
	 */
	private int loaded;
	private XTAD xtad;

	@Before
	public void setUp() throws Exception {
		// Marks external storage as mounted, since the cached image is looked for under the
		// external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context = RuntimeEnvironment.getApplication();
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.installed";
		shadowOf(context.getPackageManager()).installPackage(installed);

		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/new", exchange -> send(exchange, 200, list(
				"com.installed", "com.do.Captain", "com.one", "com.two").getBytes()));
		server.createContext("/all", exchange -> send(exchange, 200, list(
				"a.x.c", "com.three").getBytes()));
		server.createContext("/missing", exchange -> send(exchange, 404, new byte[0]));
		server.createContext("/img/", exchange -> {
			imageRequests.incrementAndGet();
			try {
				if (holdImage) {
					imageGate.await();
				}
				BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				send(exchange, 200, png.toByteArray());
			} catch (InterruptedException e) {
				send(exchange, 500, new byte[0]);
			}
			imageSent.countDown();
		});
		server.start();
	}

	@After
	public void tearDown() {
		imageGate.countDown();
		server.stop(0);
		new File(workingFolderFile()).delete();
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body)
			throws java.io.IOException {
		// A length of -1 tells the server that no body follows; 0 would mean a chunked body.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String list(String... packages) {
		StringBuilder json = new StringBuilder("[");
		for (String p : packages) {
			// The comma goes in only after the opening bracket, so list("a", "b") gives two
			// objects separated by one comma.
			json.append(json.length() > 1 ? "," : "").append("{\"url\":\"market://details?id=")
					.append(p).append("\",\"img\":\"").append(img(p)).append("\"}");
		}
		return json.append("]").toString();
	}

	private String img(String packageName) {
		return base + "/img/" + packageName + ".png";
	}

	/** Where DisplayCache puts the first image once destory() has dropped its folder. */
	private String workingFolderFile() {
		return img("com.one").replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
	}

	private XTAD start(String newPath, String allPath) {
		xtad = new XTAD(context, base + newPath, base + allPath);
		xtad.setResultForDown(() -> loaded++);
		xtad.start();
		return xtad;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1000 times about 10 ms apart, roughly ten seconds, idling the main looper
		// each time so posted callbacks run.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static List<String> urls(List<App> apps) {
		List<String> urls = new ArrayList<String>();
		for (App app : apps) {
			urls.add(app.getUrl().substring(app.getUrl().indexOf('=') + 1));
		}
		return urls;
	}

	@Test
	public void startLoadsBothListsStoresTheirJsonAndPrefetchesTheFirstImage() throws Exception {
		start("/new", "/all");
		await(() -> loaded == 1 && XTAD.apps_all.size() == 1);

		assertEquals(List.of("com.one", "com.two"), urls(XTAD.apps_new));
		assertEquals(List.of("com.three"), urls(XTAD.apps_all));
		assertEquals(new JSONArray(list("com.installed", "com.do.Captain", "com.one", "com.two"))
				.toString(), DataStore.getNewJsonString(context));
		assertEquals(new JSONArray(list("a.x.c", "com.three")).toString(),
				DataStore.getAllJsonString(context));
		assertTrue(new DisplayCache().checkFileExist(img("com.one")));
		// Only the first app's image is fetched during start().
		assertEquals(1, imageRequests.get());
	}

	@Test
	public void aListThatFailsStaysEmptyAndCallsNothing() throws Exception {
		start("/missing", "/missing");
		await(() -> ShadowLog.getLogsForTag("XTAD").stream()
				.filter(log -> log.msg.contains("getJsonString--error")).count() == 2);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(XTAD.apps_new.isEmpty());
		assertTrue(XTAD.apps_all.isEmpty());
		// A failed request leaves the stored JSON as an empty string.
		assertEquals("", DataStore.getNewJsonString(context));
		assertEquals(0, loaded);
		assertEquals(0, imageRequests.get());
	}

	@Test
	public void showDialogShowsThePrefetchedImageAndEachShowingTheNextApp() throws Exception {
		start("/new", "/all");
		await(() -> loaded == 1 && XTAD.apps_all.size() == 1);

		// A fresh XTAD instance still sees the lists, since they are static, and showing the
		// dialog leaves them unchanged.
		new XTAD(context, base + "/new", base + "/all").showDialog();
		assertEquals(List.of("com.one", "com.two"), urls(XTAD.apps_new));
		Intent intent = shadowOf(context).getNextStartedActivity();
		assertEquals(Dialog_Enter.class.getName(), intent.getComponent().getClassName());

		Activity dialog = Robolectric.buildActivity(Dialog_Enter.class, intent).setup().get();
		ImageView image = dialog.findViewById(R.id.image);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(8, shown.getWidth());
		assertEquals(6, shown.getHeight());
		// The dialog's image came from the cache: the request count is still 1.
		assertEquals(1, imageRequests.get());
		String cached = new File(Environment.getExternalStorageDirectory() + "/Temp/",
				workingFolderFile()).getCanonicalPath();
		// No open file descriptor of this process points at the cached image, so showing it left
		// that file closed.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(cached.equals(fd.getCanonicalPath()));
		}

		image.performClick();
		Intent view = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.one", view.getDataString());
		assertTrue(dialog.isFinishing());

		// The second dialog shows com.two because the stored show position was advanced by the
		// first.
		dialog = Robolectric.buildActivity(Dialog_Enter.class, intent).setup().get();
		dialog.findViewById(R.id.image).performClick();
		assertEquals("market://details?id=com.two",
				shadowOf(dialog).getNextStartedActivity().getDataString());
	}

	@Test
	public void theDialogFinishesAtOnceWithNothingToShow() {
		new XTAD(context, base + "/new", base + "/all").showDialog();
		Intent intent = shadowOf(context).getNextStartedActivity();

		// With no apps to show, Dialog_Enter calls finish() in onCreate before setting its layout.
		assertTrue(Robolectric.buildActivity(Dialog_Enter.class, intent).create().get()
				.isFinishing());
	}

	@Test
	public void stopCancelsTheImageRequestInFlight() throws Exception {
		// Makes the image handler wait on imageGate, so the prefetch is still in flight when
		// stop() runs.
		holdImage = true;
		start("/new", "/all");
		await(() -> imageRequests.get() == 1);

		xtad.stop();
		imageGate.countDown();
		// Waits until the held response has been sent, then pumps the looper for about half a
		// second so any late callback would have run.
		imageSent.await();
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		assertEquals(0, loaded);
		assertNull(XTAD.apps_new);
		assertNull(XTAD.apps_all);
		// After stop, neither the lists nor the working-folder file are expected, and the load
		// callback never fired.
		assertFalse(new File(workingFolderFile()).exists());
	}
}
