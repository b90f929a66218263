/*
 * Runs LiveDownloadService against a local HTTP server serving files from a temporary folder, with
 * one empty-status LiveVod row per id. Commands go out as broadcasts carrying "vodId", and results
 * are read back from the row's status, the file under the app's files directory, toasts and
 * ACTION_LIVE_NOTIFYLIST broadcasts. The latch lets tests act while "held" is mid-transfer;
 * tearDown releases it so no server thread stays blocked.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Recordings come from a server on 127.0.0.1 that sends "held" by halves, the second once opened, and fails on "broken". */
@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	@Rule
	public TemporaryFolder recordings = new TemporaryFolder();
	private final CountDownLatch open = new CountDownLatch(1);
	/**
	 * 100,000 bytes from a fixed seed, so the content is the same each run and every byte is
	 * compared after download.
	 */
	private final byte[] recording = new byte[100000];
	private HttpServer server;
	private Application app;
	private DatabaseUtil database;
	private ServiceController<LiveDownloadService> controller;

	@Before
	public void setUp() throws Exception {
		new java.util.Random(7).nextBytes(recording);
		for (String id : new String[] { "lesson1", "lesson2", "held", "broken" })
			Files.write(new File(recordings.getRoot(), id).toPath(), recording);
		// Port 0 lets the system pick a free port, read back below for the loader's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool rather than one thread, so a handler waiting on the latch does not hold up other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			File file = new File(recordings.getRoot(), exchange.getRequestURI().getPath().substring(1));
			if (!file.isFile() || file.getName().equals("broken")) {
				// A -1 length sends headers only: 404 when no file exists, 500 otherwise.
				exchange.sendResponseHeaders(file.isFile() ? 500 : 404, -1);
				exchange.close();
				return;
			}
			// The full length is declared up front, and the listed entity later reports it as its
			// length.
			exchange.sendResponseHeaders(200, recording.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(recording, 0, recording.length / 2);
				// Flushed so the first half reaches the service before "held" waits, letting its
				// status reach START.
				out.flush();
				if (file.getName().equals("held"))
					open.await();
				out.write(recording, recording.length / 2, recording.length - recording.length / 2);
			} catch (Exception e) {
				exchange.close();
			}
		});
		server.start();
		System.setProperty(VodDownLoader.ADDRESS, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		app = RuntimeEnvironment.getApplication();
		database = new DatabaseUtil(app);
		// Every id, "missing" included, has a row with status ""; only the server decides whether
		// a file exists.
		for (String id : new String[] { "lesson1", "lesson2", "held", "broken", "missing" })
			database.getWritableDatabase().execSQL("INSERT INTO LiveVod (vodId, status) VALUES (?, '')", new Object[] { id });
		// Only created: commands reach it as broadcasts, not start intents.
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		controller.destroy();
		open.countDown();
		server.stop(0);
	}

	private void send(String action, String vodId) {
		app.sendBroadcast(new Intent(action).putExtra("vodId", vodId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper each pass so the
	 * service's posted updates run; the status column holds the code as a decimal string.
	 */
	private void awaitStatus(String vodId, VodDownLoadStatus status) throws InterruptedException {
		for (int i = 0; i < 1000 && !(status.getStatus() + "").equals(database.queryByVodId(vodId).status); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(status.getStatus() + "", database.queryByVodId(vodId).status);
	}

	/**
	 * Scans newest first and returns the ids from the latest list broadcast, or an empty list if
	 * none was sent.
	 */
	@SuppressWarnings("unchecked")
	private List<String> lastListed() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		List<String> ids = new ArrayList<String>();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (GlobalConsts.ACTION_LIVE_NOTIFYLIST.equals(sent.get(i).getAction())) {
				for (VodDownEntity entity : (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity"))
					ids.add(entity.getDownloadId);
				return ids;
			}
		return ids;
	}

	/**
	 * One added recording finishes with its bytes in the files directory under its id, and each
	 * list broadcast has a larger "index" than the one before it.
	 */
	@Test
	public void addedRecordingIsDownloadedAndListed() throws Exception {
		send(GlobalConsts.ACTION_LIVE_ADD, "lesson1");
		awaitStatus("lesson1", VodDownLoadStatus.FINISH);

		File file = new File(database.queryByVodId("lesson1").localPath);
		assertEquals(new File(app.getFilesDir(), "lesson1"), file);
		assertArrayEquals(recording, Files.readAllBytes(file.toPath()));
		int index = -1;
		VodDownEntity last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (GlobalConsts.ACTION_LIVE_NOTIFYLIST.equals(intent.getAction())) {
				assertTrue(intent.getIntExtra("index", -1) > index);
				index = intent.getIntExtra("index", -1);
				last = ((List<VodDownEntity>) intent.getSerializableExtra("vodentity")).get(0);
			}
		assertEquals("lesson1", last.getDownloadId);
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), last.getnStatus);
		assertEquals(100, last.getnPercent);
		assertEquals(recording.length, last.getnLength);
	}

	/**
	 * The first add of "held" queues it while its server reply stalls, so the second is refused;
	 * "missing" is refused without touching its row or creating a file.
	 */
	@Test
	public void addIsRefusedForEmptyQueuedOrMissingRecordings() {
		send(GlobalConsts.ACTION_LIVE_ADD, "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send(GlobalConsts.ACTION_LIVE_ADD, "held");
		send(GlobalConsts.ACTION_LIVE_ADD, "held");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		send(GlobalConsts.ACTION_LIVE_ADD, "missing");
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		assertEquals("", database.queryByVodId("missing").status);
		assertFalse(new File(app.getFilesDir(), "missing").exists());
	}

	/**
	 * "lesson2", added behind "held", keeps an empty status when stopped; stopping the running
	 * "held" sets STOP, and BEGIN after the latch opens takes it to FINISH with every byte.
	 */
	@Test
	public void stoppedDownloadBeginsAgainAndFinishes() throws Exception {
		send(GlobalConsts.ACTION_LIVE_ADD, "held");
		send(GlobalConsts.ACTION_LIVE_ADD, "lesson2");
		awaitStatus("held", VodDownLoadStatus.START);
		send(GlobalConsts.ACTION_LIVE_STOP, "lesson2");
		send(GlobalConsts.ACTION_LIVE_STOP, "held");
		awaitStatus("held", VodDownLoadStatus.STOP);
		assertEquals("", database.queryByVodId("lesson2").status);

		open.countDown();
		send(GlobalConsts.ACTION_LIVE_BEGIN, "held");
		awaitStatus("held", VodDownLoadStatus.FINISH);
		assertArrayEquals(recording, Files.readAllBytes(new File(app.getFilesDir(), "held").toPath()));
	}

	@Test
	public void deletedDownloadsLeaveTheListAndTheirFiles() throws Exception {
		send(GlobalConsts.ACTION_LIVE_ADD, "lesson1");
		awaitStatus("lesson1", VodDownLoadStatus.FINISH);
		send(GlobalConsts.ACTION_LIVE_ADD, "lesson2");
		awaitStatus("lesson2", VodDownLoadStatus.FINISH);
		// Deletion takes an id list under "vodlist" rather than a single vodId.
		app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_DELETE)
				.putStringArrayListExtra("vodlist", new ArrayList<String>(Collections.singletonList("lesson1"))));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Collections.singletonList("lesson2"), lastListed());
		assertFalse(new File(app.getFilesDir(), "lesson1").exists());
	}

	@Test
	public void refreshBroadcastsTheList() {
		send(GlobalConsts.ACTION_LIVE_ADD, "held");
		// Cleared so lastListed can only find the list the refresh sends.
		shadowOf(app).clearBroadcastIntents();
		send(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE, null);
		assertEquals(Collections.singletonList("held"), lastListed());
	}

	@Test
	public void recordingThatCantBeFetchedFails() throws Exception {
		send(GlobalConsts.ACTION_LIVE_ADD, "broken");
		awaitStatus("broken", VodDownLoadStatus.FAILED);
	}

	/**
	 * A new service instance finishes a download the destroyed one started, with no new ADD.
	 */
	@Test
	public void downloadInterruptedByClosingTheAppResumes() throws Exception {
		send(GlobalConsts.ACTION_LIVE_ADD, "held");
		awaitStatus("held", VodDownLoadStatus.START);
		controller.destroy();

		controller = Robolectric.buildService(LiveDownloadService.class).create();
		open.countDown();
		awaitStatus("held", VodDownLoadStatus.FINISH);
		assertArrayEquals(recording, Files.readAllBytes(new File(app.getFilesDir(), "held").toPath()));
	}
}
