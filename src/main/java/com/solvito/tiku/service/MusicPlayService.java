/*
 * Plays one audio file or URL at a time with a MediaPlayer and is controlled only by broadcasts
 * that the inner receiver routes to play, pause, stop and seekTo. It reports state, buffering
 * percent and playback position back through broadcasts. A worker thread sends the position once a
 * second while audio plays and otherwise waits on its own monitor. play, seekTo, onPrepared and
 * onDestroy wake it. In the isFromAnaly mode, the caller supplies the duration and a start offset,
 * and playback seeks to that offset once prepared.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.solvito.newer.tiku.tools.GlobalConsts;

public class MusicPlayService extends Service {

	private MediaPlayer player;
	private InnerReceiver receiver;
	

	private boolean isPause, isLooper, needUpdate;
	private Thread workThread;
	/**
	 * Latest buffering percent from the player, which seekTo uses to limit streamed seeks to the
	 * buffered part.
	 */
	private int currentPrecent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	
	private boolean isFromAnaly = false;
	private int startMills = 0;
	
	/**
	 * With newMedia false after a pause, this resumes in place. Otherwise the player is reset and
	 * reloaded. URLs containing "http" prepare asynchronously and start in onPrepared, while local
	 * files prepare and start here. An empty path returns right after the reset, without clearing
	 * isPause or waking the worker.
	 */
	public void play(boolean newMedia) {
		if (isPause && !newMedia) {
			player.start();
		} else {
			try {
				player.reset();
				if (currentPath.equals(""))
					return;
				
				currentPrecent = 0;
				player.setDataSource(currentPath);

				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (currentPath.contains("http"))
					player.prepareAsync();
				else {
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		// isPause is set only when audio was actually playing, so a later play(false) resumes only
		// real pauses.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		// With isPause cleared, the next play goes through reset and prepare, because a stopped
		// MediaPlayer cannot simply be restarted.
		isPause = false;
	}

	public void seekTo(int progress) {
		// only positions that are already buffered can be reached
		int total = totalDuration * currentPrecent / 100;
		int duration = totalDuration;
		if(isFromAnaly){
			// In this mode the duration is measured from zero including the start offset: 60000
			// plus 30000 at 50 percent allows seeks below 45000.
			total = (totalDuration + startMills) * currentPrecent / 100;
			duration = totalDuration + startMills;
		}
		
		// Local files count as fully buffered, so any position below the duration is allowed.
		if(!currentPath.contains("http"))
			total = duration;
		
		if (progress >= 0 && progress < duration && progress < total) {
			player.seekTo(progress);
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent(
						GlobalConsts.ACTION_PLAY_STATE);
				intent.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_OVER);
				sendBroadcast(intent);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer call the completion listener after an error,
				// so listeners receive the over state.
				return false;
			}
		});
		
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// In this mode totalDuration keeps the value taken from the intent, and the
				// duration extra is left out of the broadcast.
				if(isFromAnaly){
					player.seekTo(startMills);
				}else
					totalDuration = player.getDuration();
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(
						GlobalConsts.ACTION_PLAY_STATE);
				intent.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_PLAYING);
				if(!isFromAnaly)
					intent.putExtra(GlobalConsts.EXTRA_PLAY_DURATION, totalDuration);
				sendBroadcast(intent);
			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Stored before broadcasting, so seekTo sees the new limit.
				currentPrecent = percent;

				Intent intent = new Intent(
						GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED);
				intent.putExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, percent);
				sendBroadcast(intent);
			}
		});

		needUpdate = true;

		isLooper = true;
		// reports the play position every second while playing, then waits to be notified
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								GlobalConsts.ACTION_UPDATE_PROGRESS);
						intent.putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS,
								player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Inside this anonymous Thread, this is workThread, so the notify calls on
					// workThread elsewhere wake this wait. Playback that started before the worker
					// got here is reported without waiting.
					synchronized (this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying()))
								wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalConsts.ACTION_PAUSE);
		filter.addAction(GlobalConsts.ACTION_STOP);
		filter.addAction(GlobalConsts.ACTION_PLAY);
		filter.addAction(GlobalConsts.ACTION_SEEKTO);
		filter.addAction(GlobalConsts.ACTION_STOP_SERVICE);
		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STARTED);
		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STOP);
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing isLooper and then notifying lets the worker leave its wait and exit its loop.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (GlobalConsts.ACTION_PLAY.equals(action)) {

				// A missing extra counts as new media, so a bare play command reloads the current
				// path.
				boolean newMedia = intent.getBooleanExtra(GlobalConsts.EXTRA_NEW_MEDIA, true);
				if (newMedia) {
					player.reset();
				}

				if (newMedia) {
					currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
					// Read on every new media, so a non-analysis track clears the mode;
					// totalDuration is then set again in onPrepared.
					isFromAnaly = intent.getBooleanExtra(GlobalConsts.EXTRA_FROM_ANALY, false);
					if(isFromAnaly){
						currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
						totalDuration = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0);
						startMills = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 0);
					}
				}
				play(newMedia);
				
			} else if (GlobalConsts.ACTION_PAUSE
					.equals(action)) {
				pause();
			} else if (GlobalConsts.ACTION_STOP
					.equals(action)) {
				stop();
			} else if (GlobalConsts.ACTION_SEEKTO
					.equals(action)) {
				int progress = intent.getIntExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, 0);
				seekTo(progress);
			} else if (GlobalConsts.ACTION_STOP_SERVICE
					.equals(action)) {
				// Stops progress broadcasts before stopSelf leads to onDestroy.
				needUpdate = false;
				stopSelf();
			}
		}
	}
}
