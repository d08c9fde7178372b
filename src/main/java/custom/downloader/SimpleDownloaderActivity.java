/*
 * Runs the screen that downloads the app's main and patch expansion files. The Ok button checks
 * storage, clears stray files from the expansion folder and checks free space, then starts
 * DownloadService with one bundle per file; Cancel stops the service. The service reports back
 * through local broadcasts on RECEIVE_DONWLOAD_STATUS, which the receiver built in onCreate routes
 * to onProgress, onFinished or onFailed. A status-bar notification mirrors progress only while the
 * activity is stopped, because onStop turns mIsShowNotification on and onStart turns it off and
 * hides it. Destroying the activity stops the service.
 */
package custom.downloader;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.evolution.LauncherActivity;

import global.utility.AppUtility;

import java.io.File;

public class SimpleDownloaderActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Action of the local broadcasts the download service sends; both registrations filter on it
	 * and the receiver checks it again.
	 */
	public static final String RECEIVE_DONWLOAD_STATUS = "com.my.evolution.RECEIVE_DONWLOAD_STATUS";
	private static String TAG = "EvoDownloaderActivity";
	/**
	 * One id for every downloader notification, so each update replaces the last one and
	 * hideNotification can cancel it.
	 */
	public static final int DOWNLOADING_NOTIFY_ID = 8355;

	private Button btnOk, btnCancel;
	private ProgressBar progressBar;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotifyBuilder;
	private BroadcastReceiver mReceiver;
	/**
	 * mIsShowNotification is true only between onStop and the next onStart; mIsCompleted keeps the
	 * final notification alive past onDestroy.
	 */
	private Boolean mIsShowNotification = false, mIsCompleted = false;

	private TextView msgTxtView, networkTypeTextView, roamingTextView,
			mProgressTextView, mSpeedTextView, mTimeRemainingTextView;

	/**
	 * Stops the service and returns to the confirm screen, so Ok can start the download again.
	 */
	private void cancelDownload() {
		DownloadService.stop();

		this.showConfirmUI(getString(AppUtility.getResourceIdentifier(this,
				"installer_download_allow", "string")));
	}

	private void hideNotification() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(DOWNLOADING_NOTIFY_ID);
		}
	}

	/**
	 * Reached from a failed status broadcast and from startDownload when storage is not mounted;
	 * the notification only appears if the activity is stopped.
	 */
	private void onFailed() {
		showConfirmUI(getString(AppUtility.getResourceIdentifier(this,
				"installer_download_failed", "string")));
		showNotification("Failed");
	}

	private void onFinished() {
		// Set before finish() so that onDestroy leaves the Completed notification in place instead
		// of cancelling it.
		mIsCompleted = true;
		// Tapping the notification opens the app after the download.
		Intent evoMainIntent = new Intent(this, LauncherActivity.class);
		evoMainIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent evoMainPendingIntent = PendingIntent.getActivity(this, 0,
				evoMainIntent, 0);
		mNotifyBuilder.setContentIntent(evoMainPendingIntent);
		// No longer ongoing, so the user can dismiss the finished notification.
		mNotifyBuilder.setOngoing(false);
		showNotification("Completed", 100);

		// Close the downloader
		finish();
	}

	private void onProgress(Intent intent) {
		// Missing extras fall back to zero.
		final int progress = intent.getIntExtra("progress", 0);
		final long loadedBytes = intent.getLongExtra("loadedBytes", 0);
		final long totalBytes = intent.getLongExtra("totalBytes", 0);
		final long timeRemaining = intent.getLongExtra("timeRemaining", 0);
		final float speed = intent.getFloatExtra("speed", 0);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Drops the indeterminate mode set when the service was started, now that real
				// percentages arrive.
				progressBar.setIndeterminate(false);
				progressBar.setProgress(progress);
				mProgressTextView
						.setText(Helper.bytesToHuman(loadedBytes) + "/"
								+ Helper.bytesToHuman(totalBytes));
				// speed is multiplied by 1000 before it is formatted as a per-second rate; for
				// example 2.5 becomes 2500 bytes per second.
				mSpeedTextView.setText(Helper.bytesToHuman((long) (speed * 1000))
						+ "/s");
				mTimeRemainingTextView.setText(Helper.timeToHuman(timeRemaining));

				showNotification("Downloading " + progress + "%", progress);
			}
		});
	}

	private void setupDownloaderUI() {
		// The layout and view ids are looked up by name at run time, so each name used here must
		// exist in the app's resources.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(AppUtility.getResourceIdentifier(this, "installer_main", "layout"));

		btnOk = (Button) findViewById(AppUtility.getResourceIdentifier(this, "installerBtnOk", "id"));
		btnCancel = (Button) findViewById(AppUtility.getResourceIdentifier(this,
				"installerBtnCancel", "id"));
		progressBar = (ProgressBar) findViewById(AppUtility.getResourceIdentifier(this,
				"installerProgressBar", "id"));
		msgTxtView = (TextView) findViewById(AppUtility.getResourceIdentifier(this,
				"installerMsgTxtView", "id"));
		networkTypeTextView = (TextView) findViewById(AppUtility.getResourceIdentifier(
				this, "networkTypeTextView", "id"));
		roamingTextView = (TextView) findViewById(AppUtility.getResourceIdentifier(this,
				"roamingTextView", "id"));
		mProgressTextView = (TextView) findViewById(AppUtility.getResourceIdentifier(this,
				"progressTextView", "id"));
		mSpeedTextView = (TextView) findViewById(AppUtility.getResourceIdentifier(this,
				"speedTextView", "id"));
		mTimeRemainingTextView = (TextView) findViewById(AppUtility.getResourceIdentifier(
				this, "timeRemainingTextView", "id"));

		// Both buttons route to onClick, which tells them apart by reference.
		if (btnOk != null) {
			btnOk.setOnClickListener(this);
		}
		if (btnCancel != null) {
			btnCancel.setOnClickListener(this);
		}
	}

	/**
	 * Idle screen with only the Ok button and the message visible; used on cancel, on failure and
	 * when space is short.
	 */
	private void showConfirmUI(String msg) {
		btnOk.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.GONE);
		mProgressTextView.setVisibility(View.INVISIBLE);
		mSpeedTextView.setVisibility(View.GONE);
		mTimeRemainingTextView.setVisibility(View.GONE);
		msgTxtView.setText(msg);
	}

	/**
	 * Counterpart of showConfirmUI: swaps Ok for Cancel and shows the progress views with the bar
	 * reset to 0.
	 */
	private void showLoadingUI() {
		btnOk.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		btnCancel.setVisibility(View.VISIBLE);
		mProgressTextView.setVisibility(View.VISIBLE);
		mSpeedTextView.setVisibility(View.VISIBLE);
		mTimeRemainingTextView.setVisibility(View.VISIBLE);
		msgTxtView
				.setText(getString(AppUtility.getResourceIdentifier(this,
						"installer_download_progress", "string")));
	}

	/**
	 * Both overloads post under DOWNLOADING_NOTIFY_ID and do nothing unless the activity is
	 * stopped and onCreate has built the builder and manager.
	 */
	private void showNotification(String update) {
		if (mIsShowNotification) {
			if (mNotifyBuilder != null && mNotificationManager != null) {
				mNotifyBuilder.setContentText(update);
				mNotificationManager.notify(DOWNLOADING_NOTIFY_ID,
						mNotifyBuilder.build());
			}
		}
	}

	// For setting the progress bar too.
	private void showNotification(String update, int progress) {
		if (mIsShowNotification) {
			if (mNotifyBuilder != null && mNotificationManager != null) {
				// The maximum is 100, matching the percentage the service sends.
				mNotifyBuilder.setContentText(update).setProgress(100,
						progress, false);
				mNotificationManager.notify(DOWNLOADING_NOTIFY_ID,
						mNotifyBuilder.build());
			}
		}
	}

	private void startDownload() {
		// Manage UI
		showLoadingUI();

		// Register for download status updates, once however often the download starts
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter(RECEIVE_DONWLOAD_STATUS));

		String expansionFilePath = AppUtility
				.getExpansionFilePath(this);
		// getExpansionFilePath returns null when storage is not mounted.
		if (expansionFilePath == null) {
			onFailed();
			return;
		}
		String mainObbPath = AppUtility
				.getMainObbPath(this);
		String patchObbPath = AppUtility.getPatchObbPath(this);
		// Each file downloads to a path ending in .download, and the cleanup below keeps these
		// temp names.
		String mainTempObbPath = mainObbPath + ".download";
		String patchTempObbPath = patchObbPath + ".download";

		File expansionFileDir = new File(expansionFilePath);
		// The directory is created before cleanup and space checks.
		expansionFileDir.mkdirs();

		// Clean up old files and failed downloads
		if (expansionFileDir.isDirectory()) {
			// Any entry other than the two final and two temp paths is deleted. Because both paths
			// include the version code, files named for an older version code are removed.
			String[] children = expansionFileDir.list();
			for (int i = 0; i < children.length; i++) {
				File file = new File(expansionFileDir, children[i]);
				String filePath = file.getPath();
				if (!(filePath.equals(mainObbPath)
						|| filePath.equals(mainTempObbPath)
						|| filePath.equals(patchObbPath) || filePath
							.equals(patchTempObbPath))) {
					file.delete();
				}
			}
		}

		// Calculate required disk space
		long downSpace = 0;
		// Bytes already present in the four files count toward the budget, so files already on
		// disk lower the free space needed.
		downSpace += new File(mainObbPath).length();
		downSpace += new File(patchObbPath).length();
		downSpace += new File(patchTempObbPath).length();
		downSpace += new File(mainTempObbPath).length();
		long freeSpace = Helper.getAvailableBytes(expansionFilePath);
		// Shortfall against a 500 MiB budget (524288000 bytes). With 100 MiB already on disk and
		// 300 MiB free, extraSpace is 524288000 - 104857600 - 314572800 = 104857600, and that 100
		// MiB is shown as missing. Zero or less starts the download.
		long extraSpace = 500 * 1024 * 1024 - downSpace - freeSpace;

		Log.d(TAG, "Space used: " + downSpace + " free " + freeSpace);

		if (extraSpace > 0) {
			showConfirmUI(String.format(
					getString(AppUtility.getResourceIdentifier(this,
							"installer_not_enough_disk_space", "string")),
					Helper.bytesToHuman(extraSpace)));
		} else {
			// start the download service
			progressBar.setIndeterminate(true);
			// The service receives one bundle per file under the keys patch and main, each with
			// its url, temp path and final path; the URLs are read from build.properties.
			Intent intent = new Intent(getApplicationContext(),
					DownloadService.class);
			Bundle bundle;

			bundle = new Bundle();
			// Server url
			bundle.putString("url", AppUtility.getObbPatchUrl(getApplicationContext()));
			bundle.putString("temp", patchTempObbPath);
			bundle.putString("path", patchObbPath);
			intent.putExtra("patch", bundle);

			bundle = new Bundle();
			bundle.putString("url", AppUtility.getObbUrl(getApplicationContext()));
			bundle.putString("temp", mainTempObbPath);
			bundle.putString("path", mainObbPath);
			intent.putExtra("main", bundle);

			startService(intent);
		}
	}

	// /////// UI listeners ///////
	@Override
	public void onClick(View v) {
		// Clicks from any other view are ignored.
		if (v == btnOk) {
			startDownload();
		} else if (v == btnCancel) {
			cancelDownload();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// The notification manager and builder are created once here; every later update edits
		// this same builder.
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotifyBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(
						getString(AppUtility.getResourceIdentifier(this,
								"evo_app_name", "string")))
				.setContentText("Downloading...")
				.setSmallIcon(
						AppUtility.getResourceIdentifier(this, "ic_stat_notify",
								"drawable"));
		// Tapping the notification reopens the downloader.
		Intent notificationIntent = new Intent(this,
				SimpleDownloaderActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent notificationContentIntent = PendingIntent.getActivity(
				this, 0, notificationIntent, 0);
		mNotifyBuilder.setContentIntent(notificationContentIntent);
		// The notification stays ongoing while downloading; onFinished clears this.
		mNotifyBuilder.setOngoing(true);

		setupDownloaderUI();

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Only this action is handled; other broadcasts reaching the receiver are ignored.
				if (action.equals(RECEIVE_DONWLOAD_STATUS)) {
					// Status codes sent by the download service; a missing status counts as failure.
					int status = intent.getIntExtra("status", DownloadService.DOWNLOAD_STATUS_FAILED);

					switch (status) {
					case DownloadService.DOWNLOAD_STATUS_FINISHED:
						SimpleDownloaderActivity.this.onFinished();
						break;
					case DownloadService.DOWNLOAD_STATUS_FAILED:
						SimpleDownloaderActivity.this.onFailed();
						break;
					case DownloadService.DOWNLOAD_STATUS_IN_PROGRESS:
						SimpleDownloaderActivity.this.onProgress(intent);
						break;
					// Unknown status codes are ignored.
					default:
						break;
					}
				}
			}
		};

		// When the activity is created while the service is still running, it reattaches to the
		// broadcasts and shows the progress screen without starting a new download.
		if (DownloadService.isRunning()) {
			showLoadingUI();
			LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
					new IntentFilter(RECEIVE_DONWLOAD_STATUS));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

		// Leaving the screen stops the download, whether or not it finished.
		DownloadService.stop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		if (!mIsCompleted) {
			hideNotification();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// The network labels are refreshed on every start. When the device is connected but on
		// neither Wi-Fi nor mobile, the type label keeps its previous text.
		if (Connectivity.isConnectedRoaming(this)) {
			roamingTextView.setText(getString(AppUtility.getResourceIdentifier(
					this, "installer_roaming_on", "string")));
		} else {
			roamingTextView.setText(getString(AppUtility.getResourceIdentifier(
					this, "installer_roaming_off", "string")));
		}

		if (!Connectivity.isConnected(this)) {
			networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this,
					"installer_network_type_none", "string")));
		} else if (Connectivity.isConnectedWifi(this)) {
			networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this,
					"installer_network_type_wifi", "string")));
		} else if (Connectivity.isConnectedMobile(this)) {
			networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this,
					"installer_network_type_mobile", "string")));
		}

		// Back in the foreground the views show progress, so the notification is turned off and
		// removed.
		mIsShowNotification = false;
		hideNotification();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		// From now on, progress broadcasts also update the notification.
		mIsShowNotification = true;
	}
}
