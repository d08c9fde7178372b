/*
 * Static helpers for the downloader: free space under a path, readable size and duration strings,
 * and choosing a server URL from AppUtility's list by measuring connect time.
 */
package custom.downloader;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;

import global.utility.AppUtility;

import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Helper {
	public static long getAvailableBytes(String path)
	{
	    StatFs stat = new StatFs(path);
	    long availableBlocks = stat.getAvailableBlocks();
	    long blockSize = stat.getBlockSize();
	    
	    // Free bytes are the available block count times the block size.
	    return blockSize * availableBlocks;
	}

	public static String bytesToHuman(long size) {

		long GB = 1024 * 1024 * 1024;
		long MB = 1024 * 1024;
		long KB = 1024;

		// Units step by 1024, and "#.##" shows up to two decimals without trailing zeros. Example:
		// 1536 gives "1.5 KB".
		if (size < KB)
			return new DecimalFormat("#.##").format((double) size) + " byte";
		else if (size >= KB && size < MB)
			return new DecimalFormat("#.##").format((double) size / KB)
					+ " KB";
		else if (size >= MB && size < GB)
			return new DecimalFormat("#.##").format((double) size / MB)
					+ " MB";
		else if (size >= GB)
			return new DecimalFormat("#.##").format((double) size / GB)
					+ " GB";

		return "";
	}
	
	/**
	 * Shows only the field of the largest unit. Example: 45000 ms gives "45 s", and 90000 ms gives
	 * "01 m" because the seconds are dropped; hours wrap after 24.
	 */
	public static String timeToHuman(long time) {

        long minute = 1000L * 60L;
        long hour = 1000L * 60L * 60L;

		Date date = new Date(time);

		if (time < minute)
			return new SimpleDateFormat("ss").format(date)
					+ " s";
		else if (time >= minute && time < hour) {
			// the value is a duration, so format it without the local zone offset
			SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
			minuteFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return minuteFormat.format(date)
					+ " m";
		}
		else if (time >= hour) {
			SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
			hourFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return hourFormat.format(date)
					+ " h";
		}


		return "";
	}

	/**
	 * Measures milliseconds from start to connect with a 2 s connect timeout. Any failure yields
	 * Integer.MAX_VALUE, so a failing server is picked only if all servers fail.
	 */
	private static long getConnectionLatency(String address) {
		long latency;
		try {
			long startTick = SystemClock.uptimeMillis();
			URL url = new URL(address);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(2000);
			urlConnection.connect();
			latency = SystemClock.uptimeMillis() - startTick;
		} catch (Exception e) {
			e.printStackTrace();
			latency = Integer.MAX_VALUE;
		}
		return latency;
	}

	public static String getServerUrl(Context context)
	{
			ArrayList<String> serverList = AppUtility.getServerList(context);

		    String serverUrl = "";

		    if(serverList.size() == 1)
		    {
		    	serverUrl = serverList.get(0);
		    }
		    else if(serverList.size() > 1)
		    {
				long latency = 0;
				long latencyTemp = 0;
				int index = -1;

		        // pick the server with the lowest connection latency
		        for (int i=0; i<serverList.size(); i++) {  
		        	latencyTemp = getConnectionLatency(serverList.get(i));

				      // The index check makes the first server the starting choice, and strict
				      // less-than keeps the earlier server on a tie. An empty list skips both
				      // branches and returns "".
				      if(index < 0 || latencyTemp < latency)
				      {
				    	  index = i;
				    	  latency = latencyTemp;
				      }
		        }

		        serverUrl = serverList.get(index);
		    }

		    return serverUrl;
	}
}
