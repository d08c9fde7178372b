/*
 * Downloads a batch of files in the background, each described by a nested Bundle in the intent
 * extras, and resumes a partial download from its temp file with an HTTP Range request.
 * onHandleIntent first probes every entry's size to fill mTotalBytesList, then downloads the
 * entries in key order and stops at the first failure. Bytes read in download go through
 * reportProgress, which throttles them, to updateProgress, which computes a smoothed speed and
 * time estimate and broadcasts them locally. Final and failure statuses go out the same way.
 * Static flags let other code check whether the service runs and ask it to stop between chunks.
 */
package custom.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadService extends IntentService {
    /**
     * Values sent in the "status" extra of each local broadcast.
     */
    public static final int DOWNLOAD_STATUS_FINISHED = 8344;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 8345;
    public static final int DOWNLOAD_STATUS_FAILED = 8346;
 
    /**
     * Weight of the newest speed sample in the moving average; the two thresholds below must both
     * be exceeded before progress is sent.
     */
    private static float SMOOTHING_FACTOR = 0.05f;
    private static long MIN_PROGRESS_STEP = 4096;
    private static long MIN_PROGRESS_TIME = 500;
    private static String TAG = "EvoDownloadService";

    /**
     * Static so callers without a service reference can read or set them; onCreate clears the stop
     * flag.
     */
    private static Boolean mIsRunning = false;
    private static Boolean mIsStop = false;
    
    private long mBytesNotified = 0;
    private long mTimeLastNotification = 0;

	/**
	 * Per-entry expected sizes from the probe pass, summed lazily into mTotalBytes for batch-wide
	 * percentages.
	 */
	private ArrayList<Integer> mTotalBytesList = new ArrayList<Integer>();

	/**
	 * Previous sample time and byte count, used to compute speed between progress updates.
	 */
	private long mMillisecondsAtSample = 0;
	private float mAverageDownloadSpeed = 0;
	private long mBytesAtSample = 0;
	private long mTotalBytes = 0;
	private long mTotalLoadedBytes = 0;
	private String mServerUrl = "";

	public DownloadService() {
	    super("DownloadService");
	}

	/**
	 * Returns true when the final file already exists and is non-empty (a stale temp file is
	 * deleted) or when the download completes and the temp file is renamed. On an IO error or size
	 * mismatch it broadcasts FAILED, calls stopSelf and returns false; a stop request also returns
	 * false, without broadcasting.
	 */
	private Boolean download(Bundle params, int index)
	{
		String url = mServerUrl + params.getString("url");
		String fileTemp = params.getString("temp");
		String fileFinal= params.getString("path");

		File file = new File(fileFinal);

		if (file.exists() && file.length() > 0)
		{
			File temp = new File(fileTemp);

			if (temp.exists())
				temp.delete();

			return true;
		}

		File temp = new File(fileTemp);

		int totalBytes = 0;
		long fileLength = 0;

	    try {
	        URL uri = new URL(url);
	        URLConnection connection = uri.openConnection();
			// to avoid compression. Download an already compressed file.
	        connection.setRequestProperty("Accept-Encoding", "identity");

			if (temp.exists())
			{
				Log.d(TAG, "temp file exists");

				// Asks the server only for the bytes after what the temp file already holds.
				connection.setRequestProperty("Range", "bytes=" + temp.length() + "-");
			}

	        connection.connect();

	        // getContentLength gives -1 when unknown, and for a range response it counts only the
	        // remaining bytes.
	        totalBytes = connection.getContentLength();

	        // download the file
	        InputStream input = new BufferedInputStream(connection.getInputStream());
	        OutputStream output;
	        
			if (temp.exists())
			{
				Log.d(TAG, "temp file exists");

				// A Content-Range header means the range was honoured, so the file is appended to
				// and the saved part counts toward the size. Example: 1000 saved bytes and 4000
				// remaining give totalBytes 5000 and fileLength starting at 1000. Without it the
				// full body arrives, so the temp file is overwritten.
				if (connection.getHeaderField("Content-Range") != null)
				{
					fileLength += temp.length();
					if (totalBytes >= 0)
						totalBytes = (int)(totalBytes + fileLength);

					// Saved bytes count as loaded so the percentage covers the whole batch.
					mTotalLoadedBytes += fileLength;

					Log.d(TAG, "temp file resume loading");

					output = new FileOutputStream(fileTemp, true);
				}
				else
				{
					Log.d(TAG, "temp file start again loading");

					output = new FileOutputStream(fileTemp);
				}
			}
			else
			{
				Log.d(TAG, "temp file create new");
				
				output = new FileOutputStream(fileTemp);
			}

	        byte data[] = new byte[8192];
	        int count;
	        while ((count = input.read(data)) != -1) {
	            fileLength += count;

	            mTotalLoadedBytes += count;

	            output.write(data, 0, count);

	            // publishing the progress....
	            reportProgress(mTotalLoadedBytes);

		        // The stop request is checked after each chunk is written, so at most one more
		        // 8192-byte chunk lands after stop().
		        if(mIsStop)
		        {
					 output.close();
					 input.close();
					 stopSelf();
		        	return false;
		        }
	        }

            output.flush();
            // closing streams
	        output.close();
	        input.close();


	    } catch (IOException e) {
	        e.printStackTrace();
	        Log.d(TAG, "error");
	        // report status
	        sendStatus(DOWNLOAD_STATUS_FAILED);
	        
	        stopSelf();
	        return false;
	    }

		// A length of -1 means the server did not send one, so the whole stream is the file.
		if ((totalBytes < 0 || fileLength == totalBytes) && (temp.exists() && temp.length() > 0)) {
            temp.renameTo(file);

			return true;
		}
		else {
	        // On a size mismatch the partial file is discarded, so the next attempt starts from
	        // zero instead of resuming corrupt data.
	        if(temp.exists())
	        	temp.delete();

			// report status
			sendStatus(DOWNLOAD_STATUS_FAILED);

			stopSelf();

			return false;
		}
	}

	private long getTotalBytes()
	{
		// Zero means not summed yet; onHandleIntent resets it for each intent, so the list is
		// summed once per batch.
		if(mTotalBytes == 0)
		{
			for (int index = 0; index < mTotalBytesList.size(); index++) {  
				mTotalBytes += mTotalBytesList.get(index);
			}
		}
		
		return mTotalBytes;
	}

	/**
	 * Probe that connects with the same headers as download but reads no body. It returns the
	 * existing final file's length, the content length plus the temp length when the range is
	 * honoured, or -1 when the length is unknown or any exception occurs.
	 */
	private long getTotalBytes(Bundle params)
	{
		String url = mServerUrl + params.getString("url");
		String fileTemp = params.getString("temp");
		String fileFinal= params.getString("path");

		File file = new File(fileFinal);

		if (file.exists() && file.length() > 0)
		{
			return file.length();
		}

		File temp = new File(fileTemp);

		int totalBytes = -1;

		try {
			URL uri = new URL(url);
			URLConnection connection = uri.openConnection();
			// to avoid compression. Download an already compressed file.
			connection.setRequestProperty("Accept-Encoding", "identity");

			if (temp.exists())
			{
				Log.d(TAG, "temp file exists");

				connection.setRequestProperty("Range", "bytes=" + temp.length() + "-");
			}

			connection.connect();

			totalBytes = connection.getContentLength();


			if (temp.exists())
			{
				if (connection.getHeaderField("Content-Range") != null)
				{
					totalBytes = (int)(totalBytes + temp.length());
				}
			}

		} catch (Exception e) {
		}

		return totalBytes;
	}

	public static boolean isRunning()
	{
		return mIsRunning;
	}

	private void reportProgress(long progress) {
		long	timeNow;
		long	timePassed;
		
		timeNow = System.currentTimeMillis();
		
		// Progress goes out only after more than 4096 new bytes and more than 500 ms. Example:
		// 10000 bytes after 300 ms is held back; the next chunk past 500 ms triggers an update.
		if ((progress - mBytesNotified) > MIN_PROGRESS_STEP) {
			timePassed = timeNow - mTimeLastNotification;
			
			if (timePassed > MIN_PROGRESS_TIME) {
				mBytesNotified = progress;
				mTimeLastNotification = timeNow;

			    updateProgress(progress);
			}
		}
	}

	private void sendStatus(int status)
	{
        Intent localIntent = new Intent(SimpleDownloaderActivity.RECEIVE_DONWLOAD_STATUS);

        // Puts the status into the Intent
        localIntent.putExtra("status", status);

        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

	/**
	 * Receivers read progress as a percent, byte counts, the remaining time in milliseconds and
	 * the speed in bytes per millisecond.
	 */
	private void sendStatus(int status, int progress, long loadedBytes, long totalBytes, long timeRemaining, float speed)
	{
        Intent localIntent = new Intent(SimpleDownloaderActivity.RECEIVE_DONWLOAD_STATUS);

        // Puts the status into the Intent
        localIntent.putExtra("status", status);
        localIntent.putExtra("progress", progress);
        localIntent.putExtra("loadedBytes", loadedBytes);
        localIntent.putExtra("totalBytes", totalBytes);
        localIntent.putExtra("timeRemaining", timeRemaining);
        localIntent.putExtra("speed", speed);

        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
	
    public static void stop() {
        mIsStop = true;
    }
    
    @Override
    public void onCreate() {
      super.onCreate();
      Log.d(TAG, "Service Started.");
      mIsRunning = true;
      mIsStop = false;
    }
 
    @Override
    public void onDestroy() {
      super.onDestroy();
      Log.d(TAG, "Service Stopped.");
      mIsRunning = false;
    }
 
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "get intent");

		// All per-batch state is reset, since one service instance may handle several intents in
		// sequence.
		mTotalBytesList.clear();

		mMillisecondsAtSample = 0;
		mAverageDownloadSpeed = 0;
		mBytesAtSample = 0;
		mTotalBytes = 0;
		mTotalLoadedBytes = 0;
		mServerUrl = Helper.getServerUrl(this);

		Bundle extra = intent.getExtras();

		// The first pass sizes every entry before any download, so percentages refer to the whole
		// batch from the first byte.
		for (String key: extra.keySet()) {
			Bundle params = extra.getBundle(key);

			mTotalBytesList.add((int) getTotalBytes(params));
		}

		int index = 0;

		for (String key: extra.keySet()) {
            Bundle params = extra.getBundle(key);

			// download has already broadcast FAILED and called stopSelf, so this only ends the
			// batch; FINISHED is sent only when every entry succeeds.
			if(!download(params, index))
				return;

			index++;
		}

        Log.d(TAG, "completed");

        sendStatus(DOWNLOAD_STATUS_FINISHED);

        stopSelf();
    }

	public void updateProgress(long loadedSize) {
		long currentMillisecondsAtSample = SystemClock.uptimeMillis();
		long estimatedTimeToCompletion = -1;
		
		// The first call only records a sample, so the estimate stays -1.
		if (0 != mMillisecondsAtSample) {
			long timeSinceSample            = currentMillisecondsAtSample - mMillisecondsAtSample;
			long bytesSinceSample           = loadedSize - mBytesAtSample;
			// Speed is in bytes per millisecond. Example: 50000 bytes in 500 ms is 100; with a
			// previous average of 200 the new average is 0.05*100 + 0.95*200 = 195.
			float currentDownloadSpeed      = (bytesSinceSample / (float) timeSinceSample);
			
			if (0 != mAverageDownloadSpeed) {
				mAverageDownloadSpeed = (SMOOTHING_FACTOR * currentDownloadSpeed)
					+ ((1.0f - SMOOTHING_FACTOR) * mAverageDownloadSpeed);
			} 
			else {
				mAverageDownloadSpeed = currentDownloadSpeed;
			}
			
			long bytesRemaining = getTotalBytes() - loadedSize;
			// Remaining bytes divided by bytes per millisecond gives milliseconds.
			estimatedTimeToCompletion = (long) (bytesRemaining
					/ mAverageDownloadSpeed);
		}
		mMillisecondsAtSample    = currentMillisecondsAtSample;
		mBytesAtSample           = loadedSize;
		
	    // Example: 2500 of 10000 bytes gives (2500*100)/10000 = 25 percent.
	    sendStatus(DOWNLOAD_STATUS_IN_PROGRESS, (int)(loadedSize * 100 / getTotalBytes()), loadedSize, getTotalBytes(), estimatedTimeToCompletion, mAverageDownloadSpeed);
	}

}
