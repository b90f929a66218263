/*
 * Stand-in for Gensee's VOD downloader and its recording server, which no registry here serves.
 * Recordings are fetched from the folder whose URL (file: or http:) the system property
 * gensee.vod.address gives, a recording being the file named by its id there. One is fetched at a
 * time, on a worker thread, into the download folder, where the list of downloads is kept too, so
 * that a downloader created later takes it up again. The listener is called on the main thread.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader {
	public static final String ADDRESS = "gensee.vod.address";

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int error);
	}

	private final OnDownloadListener listener;
	private final File dir, listFile;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ArrayList<VodDownLoadEntity> entries;
	/** Ids waiting or downloading; while worker runs, it fetches the first. */
	private final List<String> queue = new ArrayList<String>();
	private Thread worker;
	private boolean autoDownloadNext;

	/** dir null is the app's files folder. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(listener, dir == null ? context.getFilesDir() : new File(dir));
	}

	@SuppressWarnings("unchecked")
	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
		listFile = new File(dir, ".vodlist");
		ArrayList<VodDownLoadEntity> saved = new ArrayList<VodDownLoadEntity>();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
			saved = (ArrayList<VodDownLoadEntity>) in.readObject();
		} catch (Exception e) {
			// nothing saved yet
		}
		entries = saved;
	}

	public void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(entries);
	}

	/**
	 * 0 queued, 1 already waiting or downloading, 3 the download folder can't be written, 4 no such
	 * recording, 5 empty id, 6 no address set.
	 */
	public synchronized int download(String downLoadId) {
		if (downLoadId == null || downLoadId.isEmpty())
			return 5;
		if (System.getProperty(ADDRESS, "").isEmpty())
			return 6;
		if (queue.contains(downLoadId))
			return 1;
		try {
			source(downLoadId).getInputStream().close();
		} catch (FileNotFoundException e) {
			return 4;
		} catch (IOException e) {
			// not a missing recording: the fetch fails and says so
		}
		if (!dir.mkdirs() && !dir.canWrite())
			return 3;
		VodDownLoadEntity entry = find(downLoadId);
		if (entry == null) {
			entry = new VodDownLoadEntity(downLoadId);
			entries.add(entry);
		}
		entry.nStatus = VodDownLoadStatus.WAIT.getStatus();
		entry.nPercent = 0;
		queue.add(downLoadId);
		save();
		next();
		return 0;
	}

	public synchronized void stop(final String downLoadId) {
		if (queue.indexOf(downLoadId) == 0)
			worker = null;
		if (!queue.remove(downLoadId))
			return;
		find(downLoadId).nStatus = VodDownLoadStatus.STOP.getStatus();
		save();
		main.post(() -> listener.onDLStop(downLoadId));
		if (autoDownloadNext)
			next();
	}

	/** Drops these downloads and their files. */
	public synchronized void delete(List<String> downLoadIds) {
		for (String id : downLoadIds) {
			if (queue.indexOf(id) == 0)
				worker = null;
			queue.remove(id);
			entries.remove(find(id));
			new File(dir, id).delete();
		}
		save();
		if (autoDownloadNext)
			next();
	}

	/** Lets the worker go and drops the reports it has not delivered; the saved states stay. */
	public synchronized void release() {
		worker = null;
		queue.clear();
		main.removeCallbacksAndMessages(null);
	}

	private URLConnection source(String downLoadId) throws IOException {
		return new URL(System.getProperty(ADDRESS).replaceFirst("/*$", "/") + downLoadId)
				.openConnection();
	}

	private VodDownLoadEntity find(String downLoadId) {
		for (VodDownLoadEntity entry : entries)
			if (entry.downLoadId.equals(downLoadId))
				return entry;
		return null;
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(entries);
		} catch (IOException e) {
			// the list stays in memory
		}
	}

	private void next() {
		if (worker != null || queue.isEmpty())
			return;
		final VodDownLoadEntity entry = find(queue.get(0));
		worker = new Thread(() -> fetch(entry));
		worker.start();
	}

	/**
	 * Sets the state of the worker's download and reports it; false once the worker was let go
	 * (stop, delete, release), whose caller reports instead.
	 */
	private synchronized boolean report(VodDownLoadEntity entry, VodDownLoadStatus status,
			Runnable callback) {
		if (!working())
			return false;
		if (status != null) {
			entry.nStatus = status.getStatus();
			save();
		}
		main.post(callback);
		if (status == VodDownLoadStatus.FINISH || status == VodDownLoadStatus.FAILED) {
			worker = null;
			queue.remove(entry.downLoadId);
			if (autoDownloadNext)
				next();
		}
		return true;
	}

	private synchronized boolean working() {
		return worker == Thread.currentThread();
	}

	private void fetch(final VodDownLoadEntity entry) {
		final String id = entry.downLoadId;
		final File file = new File(dir, id);
		try {
			if (!report(entry, VodDownLoadStatus.BEGIN, () -> listener.onDLPrepare(id)))
				return;
			URLConnection connection = source(id);
			try (InputStream in = connection.getInputStream()) {
				entry.nLength = connection.getContentLengthLong();
				// a worker let go while it waited for the server leaves the file to the next one
				if (!report(entry, VodDownLoadStatus.START, () -> listener.onDLStart(id)))
					return;
				try (OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					long done = 0;
					int n;
					while ((n = in.read(buffer)) > 0) {
						if (!working())
							return;
						out.write(buffer, 0, n);
						done += n;
						final int percent = entry.nLength > 0 ? (int) (done * 100 / entry.nLength) : 0;
						if (percent != entry.nPercent) {
							entry.nPercent = percent;
							report(entry, null, () -> listener.onDLPosition(id, percent));
						}
					}
				}
			}
			report(entry, VodDownLoadStatus.FINISH, () -> listener.onDLFinish(id, file.getPath()));
		} catch (IOException e) {
			report(entry, VodDownLoadStatus.FAILED, () -> listener.onDLError(id, 3));
		}
	}
}
