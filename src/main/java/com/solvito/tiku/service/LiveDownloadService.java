/*
 * Runs a background service that drives the download library's video-on-demand downloader and
 * mirrors each download's progress into the local database. Commands arrive as broadcasts through
 * the inner receiver: add, delete, begin, stop and refresh. The library reports back through the
 * listener callbacks, which update the stored record and then call notifyData. notifyData rebuilds
 * a snapshot of the whole download queue and broadcasts it. The downloader and database helper are
 * created in onCreate and must exist before any broadcast or callback arrives; onDestroy releases
 * them.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
	private final static String TAG = "DownloadService";
	private VodDownLoader mVodDownLoader;
	private DatabaseUtil baseUtil;
	private String currentVodId;
	private final static int DURTIME = 2000;
	private LiveReceiver receiver;
	private IntentFilter filter;
	/**
	 * Shared counter attached to every outgoing list broadcast; notifyData sends the current value
	 * and then increments it, so the first snapshot carries 0 and each later one is one higher.
	 */
	private static int index = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		mVodDownLoader = VodDownLoader
				.instance(LiveDownloadService.this, LiveDownloadService.this, null);
		// Lets the library move on to the next queued entry once one finishes, rather than needing
		// an explicit download call for each entry.
		mVodDownLoader.setAutoDownloadNext(true);
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();

		// 修正在下载时退出应用程序，进入程序之后，重新开始下载
		for (int i = 0; i < downloadList.size(); i++) {
			// Only entries left in one of these four in-progress or queued states are restarted;
			// finished, stopped or failed entries stay as they are.
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
							.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}

		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction(GlobalConsts.ACTION_LIVE_ADD);
		filter.addAction(GlobalConsts.ACTION_LIVE_DELETE);
		filter.addAction(GlobalConsts.ACTION_LIVE_BEGIN);
		filter.addAction(GlobalConsts.ACTION_LIVE_STOP);
		filter.addAction(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE);
		// The permission argument means only senders holding that permission can deliver these
		// actions to the receiver.
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Each callback follows the same pattern: load the record by download id, overwrite its
		// status with the library's status code as a string, write it back, then broadcast the
		// refreshed list.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status
				+ ", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int position) {
		// Position updates only trigger a fresh snapshot; the database record is not touched, so
		// the stored status changes only on prepare, start, stop, finish and error.
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus() + "";

		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		if (!"".equals(vodBean.status)) {
			vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int error) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before the downloader is released, so no late command
		// reaches a released or null downloader.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	protected class LiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			if (GlobalConsts.ACTION_LIVE_ADD.equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if (GlobalConsts.ACTION_LIVE_DELETE.equals(action)) {
				// The list extra carries several ids, so one broadcast can remove a batch of
				// downloads.
				mVodDownLoader.delete(intent
						.getStringArrayListExtra("vodlist"));
				notifyData(1);
			} else if (GlobalConsts.ACTION_LIVE_BEGIN.equals(action)) {
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			} else if (GlobalConsts.ACTION_LIVE_STOP.equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			} else if (GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE
					.equals(action)) {
				notifyData(4);
			}
		}
	}

	/**
	 * Enqueues one id and reports problems to the user. Return codes 5, 6, 1, 3 and 4 each show
	 * their own toast; any other code, including success, shows nothing.
	 */
	private void download(String mDwonloadId) {
		mVodDownLoader.setAutoDownloadNext(true); // 设置自动下一个录制
		// Locks on the service instance, so concurrent callers start downloads one at a time.
		synchronized (LiveDownloadService.this) {
			int res = mVodDownLoader.download(mDwonloadId);
			// result codes returned by the download library
			switch (res) {
			case 5:
				Toast.makeText(LiveDownloadService.this, "传入参数为空",
						DURTIME).show();
				break;
			case 6:
				Toast.makeText(LiveDownloadService.this, "下载地址为空",
						DURTIME).show();
				break;
			case 1:
				Toast.makeText(LiveDownloadService.this, "录制件已在下载队列中",
						DURTIME).show();
				break;
			case 3:
				Toast.makeText(LiveDownloadService.this, "SD卡异常", DURTIME)
						.show();
				break;
			case 4:
				Toast.makeText(LiveDownloadService.this, "目标不存在", DURTIME)
						.show();
				break;
			}
		}
	}

	/**
	 * The argument only matters when it equals 5, which adds a logging pass over the queue; every
	 * value produces the same broadcast.
	 */
	private void notifyData(int i) {
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();

		if (i == 5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int temp = 0; temp < downloadList.size(); temp++)
				Log.e("LiveLoadDownload",
						"downloadList : "
								+ downloadList.get(temp).getNickName());
		}

		// Copies each library entry into a VodDownEntity so the whole list can travel as one
		// Serializable extra.
		for (int temp = 0; temp < downloadList.size(); temp++) {
			VodDownEntity entity = new VodDownEntity();
			Log.e("LiveLoadDownload",
					"downloadList : " + downloadList.get(temp).getNickName());
			entity.getnStatus = downloadList.get(temp).getnStatus();
			entity.getVodSubject = downloadList.get(temp).getVodSubject();
			entity.getnPercent = downloadList.get(temp).getnPercent();
			entity.getDownloadId = downloadList.get(temp).getDownLoadId();
			entity.getnLength = downloadList.get(temp).getnLength();
			downlist.add(entity);
		}

		Intent intent = new Intent(GlobalConsts.ACTION_LIVE_NOTIFYLIST);
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("flag", 0);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
}
