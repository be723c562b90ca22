/*
 * Runs at most one offline download at a time as a foreground service, controlled only through
 * start intents. Their extras select a progress request, a cancel, a cancel when the running
 * download matches given ids, a map-area download or a single-object download. The running
 * OfflineMapDownloadTask is the only download state, and isDownloading just checks that field. The
 * task reports back through the DownloadListener methods. These update the ongoing notification 9,
 * post a separate tappable result notification 10, send local broadcasts carrying the
 * DownloadState, and stop the service on success, cancel or failure.
 */
package com.zendelix.showcase.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.MainActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SaveOfflineService extends Service implements OfflineMapDownloadTask.DownloadListener
{
	/**
	 * Static so callers can check without binding; true from onCreate until onDestroy.
	 */
	private static boolean running = false;

	private NotificationManagerCompat notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private OfflineMapDownloadTask downloadTask;

	private LocalBroadcastManager localBroadcastManager;

	public static boolean isRunning()
	{
		return running;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		running = true;

		notificationManager = NotificationManagerCompat.from(this);

		// Built once and reused for every update; the bar stays indeterminate until the first
		// progress report.
		notificationBuilder = new NotificationCompat.Builder(this,
			getString(R.string.notification_channel_offline_downloads_id))
			.setSmallIcon(android.R.drawable.stat_sys_download);
		notificationBuilder.setContentTitle(getString(R.string.preparing_download));
		notificationBuilder.setContentText("");
		notificationBuilder.setProgress(100, 0, true);
		notificationBuilder.setTicker(getString(R.string.preparing_download));

		// Take the user back to the homepage if notification is tapped
		notificationBuilder.setContentIntent(
			PendingIntent.getActivity(this, 9, IntentFactory.createHomeIntent(this),
				PendingIntent.FLAG_UPDATE_CURRENT));

		// Add cancel button
		notificationBuilder.addAction(R.drawable.ic_stat_close,
			getString(R.string.cancel),
			PendingIntent.getService(this, 9, new Intent(this, SaveOfflineService.class)
				.putExtra("cancel", true), PendingIntent.FLAG_UPDATE_CURRENT));

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		running = false;
	}

	/**
	 * Passing true also removes the ongoing notification 9.
	 */
	private void stopSelfAndForeground()
	{
		stopForeground(true);
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Branch order matters: a progress request while idle falls through every branch and, with
		// no other extras, stops the service, while a plain cancel always stops it even when
		// nothing is downloading.
		if (isDownloading() && intent.getBooleanExtra("broadcast_progress", false)) {
			// Broadcast the current progress
			downloadTask.requestState();
		} else if (intent.getBooleanExtra("cancel", false)) {
			if (isDownloading()) {
				// cancel(false) lets the task's current work finish without interruption; nulling
				// the field makes isDownloading false at once.
				downloadTask.cancel(false);
				downloadTask = null;
			}

			stopSelfAndForeground();
		} else if (isDownloading() && intent.getBooleanExtra("cancel_if_matching", false)) {
			// Cancel only when the ids match the ones supplied in the intent
			DownloadState downloadState = downloadTask.requestState();

			// With no current state nothing is cancelled.
			if (downloadState != null) {
				String[] ooiIdList = intent.getStringArrayExtra("ooi_id_list");
				long[] regionIdList = intent.getLongArrayExtra("region_id");

				// Object ids are checked first; region ids are used only when no object id list is
				// given. Example: region ids [3, 7] with region 7 running cancel it.
				if (ooiIdList != null) {
					final Set<String> ooiIds = new HashSet<>(Arrays.asList(ooiIdList));
					if (ooiIds.contains(downloadState.getOoiId())) {
						downloadTask.cancel(false);
						downloadTask = null;

						stopSelfAndForeground();
					}
				} else if (regionIdList != null) {
					final Set<Long> regionIds = new HashSet<>();
					for (long regionId : regionIdList) {
						regionIds.add(regionId);
					}
					if (regionIds.contains(downloadState.getRegionId())) {
						downloadTask.cancel(false);
						downloadTask = null;

						stopSelfAndForeground();
					}
				}
			}
		} else if (!isDownloading() && intent.hasExtra("lat_lng_bounds")) {
			// Every new download first turns offline mode off and enters the foreground with the
			// preparing notification before the task starts.
			new OfflineModeSettings(this).setOfflineMode(false);
            startForeground(9, notificationBuilder.build());

			final LatLngBounds latLngBounds = intent.getParcelableExtra("lat_lng_bounds");

			downloadTask = new OfflineMapDownloadTask(new OAX(this),
				OfflineMapDownloadTask.DownloadType.MAP);
			downloadTask.setDownloadListener(this);

			// -1 when the extra is missing; the task receives it unchanged.
			int maxZoomLimit = intent.getIntExtra("max_zoom_limit", -1);

			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				intent.getStringExtra("offline_map_id"), latLngBounds, maxZoomLimit);
		} else if (!isDownloading() && intent.hasExtra("ooi_id")) {
			new OfflineModeSettings(this).setOfflineMode(false);
            startForeground(9, notificationBuilder.build());

			final String ooiId = intent.getStringExtra("ooi_id");
			// Media is saved unless the intent explicitly says otherwise.
			final boolean shouldSaveMedia = intent.getBooleanExtra("should_save_media", true);

			downloadTask = new OfflineMapDownloadTask(new OAX(this),
				OfflineMapDownloadTask.DownloadType.OOI);
			downloadTask.setDownloadListener(this);
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				intent.getStringExtra("offline_map_id"), ooiId, shouldSaveMedia);
		} else if (isDownloading()) {
			// A new download request while one is running is dropped after this toast.
			Toast.makeText(this, R.string.download_in_progress, Toast.LENGTH_LONG).show();
		} else {
			// Intents that match no branch just stop the service.
			stopSelfAndForeground();
		}

		// The system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is unsupported; all control goes through start intents.
		return null;
	}

	public boolean isDownloading()
	{
		return downloadTask != null;
	}

	private void broadcastProgress(DownloadState downloadState)
	{
		Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE")
			.putExtra("download_state", downloadState);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSuccess(DownloadState downloadState)
	{
		Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_SUCCESS")
			.putExtra("download_state", downloadState);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastFailure(DownloadState downloadState)
	{
		Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_FAIL")
			.putExtra("download_state", downloadState);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancel(DownloadState downloadState)
	{
		Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_CANCEL")
			.putExtra("download_state", downloadState);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDownloadProgress(DownloadState downloadState)
	{
		notificationBuilder.setContentTitle(downloadState.getTitle());
		final String description =
			(downloadState.getDescription() != null) ? downloadState.getDescription() : "";
		// Sub text is only replaced when non-empty, so an earlier description stays visible when a
		// later state has none.
		if (!description.isEmpty()) {
			notificationBuilder.setSubText(description);
		}
		notificationBuilder.setContentText(downloadState.getSummary());

		// Negative progress means unknown: -1 shows an indeterminate bar at 0, while 42 shows 42
		// of 100.
		final boolean indeterminateProgress = downloadState.getProgress() < 0;

		notificationBuilder.setProgress(100, !indeterminateProgress ? downloadState.getProgress() : 0,
			indeterminateProgress);
		// Reposting id 9 replaces the ongoing notification rather than adding one.
		notificationManager.notify(9, notificationBuilder.build());

		broadcastProgress(downloadState);
	}

	@Override
	public void onDownloadSuccess(DownloadState downloadState)
	{
		// Map downloads open the map screen, other downloads open the downloaded object. The
		// clear-top and single-top flags reuse an existing activity, and request code 10 with
		// FLAG_UPDATE_CURRENT overwrites the previous result intent's extras.
		final PendingIntent intent = PendingIntent.getActivity(this, 10,
			((downloadState.getType() == OfflineMapDownloadTask.DownloadType.MAP)
				?
				IntentFactory.createMapIntent(this)
				:
				IntentFactory.createOoiIntent(this, downloadState.getOoiId()))
		                                                      .addFlags(
			                                                      Intent.FLAG_ACTIVITY_CLEAR_TOP
			                                                      | Intent.FLAG_ACTIVITY_SINGLE_TOP
		                                                                ), PendingIntent.FLAG_UPDATE_CURRENT);

		// Uses id 10 rather than 9, so it stays after stopForeground(true) removes the ongoing
		// notification.
		notificationManager.notify(10, new NotificationCompat.Builder(this,
			getString(R.string.notification_channel_offline_downloads_id))
			.setSmallIcon(R.drawable.ic_notification_download)
			.setContentTitle(downloadState.getSummary())
			.setContentIntent(intent)
			.setAutoCancel(true)
			.build());

		broadcastSuccess(downloadState);

		// Sync the offline maps repository
		RepositoryManager.instance(this).requestSync(Repository.Type.OFFLINE_MAPS);

		stopSelfAndForeground();
	}

	@Override
	public void onDownloadCancelled(DownloadState downloadState)
	{
		// A cancel posts no result notification, only the broadcast.
		broadcastCancel(downloadState);
		stopSelfAndForeground();
	}

	@Override
	public void onDownloadFailed(DownloadState downloadState)
	{
		final PendingIntent intent = PendingIntent.getActivity(this, 10,
			new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		notificationManager.notify(10, new NotificationCompat.Builder(this,
			getString(R.string.notification_channel_offline_downloads_id))
			.setSmallIcon(R.drawable.ic_notification_download)
			.setContentTitle(downloadState.getSummary())
			.setContentIntent(intent)
			.setAutoCancel(true)
			.build());

		broadcastFailure(downloadState);
		stopSelfAndForeground();
	}
}
