package global.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.my.evolution.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class AppUtility {
	
	private static String TAG = "AppUtility";

	/**
	 * Private Variables
	 */
	private static String UNIQUE_ID = "DeviceUniqueIdentifier";
	private static int NOTIFICATION_ID = 1;

	/**
	 * Returns the billing type metadata read from the "billing-type" asset.
	 * 
	 * @return String
	 */
	public static String billingType(Context context) {
		String type = "";

		try {
			InputStream is = context.getAssets().open("billing-type");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(is));
			type = bufferedReader.readLine();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get billing type metadata: " + e);
		}

		return type;
	}

	/**
	 * Requests a garbage collection run.
	 */
	public static void gc() {
		System.gc();
	}

	/**
	 * Generates a UUID
	 * 
	 * @return string - the generated UUID string
	 */
	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns the absolute path to this application's installed APK.
	 */
	public static String getApkFilePath(Context context) {
		return context.getApplicationInfo().sourceDir;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Get the unique identifier for this device.
	 */
	public static String getDeviceUniqueIdentifier(Context context) {
		if (context == null) {
			return "";
		}

		String id = "";
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = tm.getDeviceId();
		String tmSerial = tm.getSimSerialNumber();
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// When none of the device IDs is available, a random UUID is stored in private preferences
		// once and reused, so the ID stays stable across calls.
		if (tmDevice == null && tmSerial == null && androidId == null) {
			// Generate a random UUID, put it to the storage and then
			// reuse the same UUID from storage
			SharedPreferences sharedPref = context.getSharedPreferences(
					UNIQUE_ID, Context.MODE_PRIVATE);
			id = sharedPref.getString(UNIQUE_ID, null);
			if (id == null) {
				id = AppUtility.generateUuid();
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString(UNIQUE_ID, id);
				editor.commit();
			}
		} else {
			// String.valueOf turns a null part into "null", so one or two missing IDs still yield
			// a fixed hash.
			id = AppUtility.md5(String.valueOf(tmDevice)
					+ String.valueOf(tmSerial) + String.valueOf(androidId));
		}

		return id;
	}

	/**
	 * Returns the path to the Android OBB folder for this app.
	 */
	public static String getExpansionFilePath(Context context) {
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}

		return String.format("%s/Android/obb/%s", Environment
				.getExternalStorageDirectory().getPath(),
				context.getPackageName());
	}

	/**
	 * Get the MAC address based global unique identifier for this device.
	 */
	public static String getMacAdressGlobalUniqueIdentifier(Context context) {
		WifiManager manager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		String address = info.getMacAddress();
		Log.i(TAG, "getMacAdressGlobalUniqueIdentifier: " + address);
		return AppUtility.md5(address).toLowerCase();
	}

	/**
	 * Returns the path of the main OBB file.
	 */
	public static String getMainObbPath(Context context) {
		String expPath = AppUtility.getExpansionFilePath(context);
		if (expPath == null) {
			return null;
		}

		String name = context.getPackageName();
		// Name follows main.<versionCode>.<package>.obb, e.g. main.12.com.example.app.obb; the
		// patch file uses the same pattern.
		return String.format("%s/main.%s.%s.obb", expPath,
				AppUtility.getPackageVersionCode(context), name);
	}

	/**
	 * Fetches the server hosted OBB patch URL.
	 */
	public static String getObbPatchUrl(Context context) {
		return getProperty(context, "obb-patch-url");
	}

	/**
	 * Fetches the server hosted OBB URL - main data.
	 */
	public static String getObbUrl(Context context) {
		return getProperty(context, "obb-url");
	}

	/**
	 * Returns the package meta information for this app.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return pi;
	}

	/**
	 * Returns the version code for this app.
	 */
	public static int getPackageVersionCode(Context context) {
		// getPackageInfo returns null if the package isn't found, which would throw here.
		return getPackageInfo(context).versionCode;
	}

	/**
	 * Returns the version name for this app.
	 */
	public static String getPackageVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	/**
	 * Returns the path of the patch OBB file.
	 */
	public static String getPatchObbPath(Context context) {
		String expPath = AppUtility.getExpansionFilePath(context);
		if (expPath == null) {
			return null;
		}

		String name = context.getPackageName();
		return String.format("%s/patch.%s.%s.obb", expPath,
				AppUtility.getPackageVersionCode(context), name);
	}

	public static String getPlatform(Context context) {
		return getProperty(context, "target-platform");
	}

	private static String getProperty(Context context, String name) {
		String value = "";

		try {
			// build.properties is read from the assets
			InputStream is = context.getAssets().open("build.properties");

			// Read in the build properties
			Properties properties = new Properties();
			properties.load(is);

			// Read the property
			value = properties.getProperty(name);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Get the resource ID of a resource.
	 * 
	 * @return integer
	 */
	public static int getResourceIdentifier(Context context, String name,
			String type) {
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}

	/**
	 * Get the server list from server configuration file.
	 * 
	 * @return serverList ArrayList<String>
	 */
	public static ArrayList<String> getServerList(Context context) {
		ArrayList<String> serverList;
		// Default server list
		serverList = new ArrayList<String>();

		try {
			// Get server list from the configuration file URL. Use JSON for
			// parsing the configuration file.
			JSONObject configFileObj = new JSONObject(
					readUrl(getServerListUrl(context)));
			JSONObject obbFileObj = configFileObj.getJSONObject("obbFiles");
			String urls = obbFileObj.getString("urls");
			// The pattern splits on a literal backslash followed by n, not on a newline.
			String[] servers = urls.split("\\\\n");
			for (String str : servers) {
				serverList.add(str);
			}

			// On any failure, including network or JSON errors, an empty list is returned.
			return serverList;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Return the default server list
		return serverList;
	}

	/**
	 * Fetches the server list URL.
	 */
	public static String getServerListUrl(Context context) {
		return getProperty(context, "server-list");
	}

	public static boolean hasNetworkConnection(Context context) {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		// Check network connectivity
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null && netInfo.isConnected()) {
			haveConnectedWifi = true;
		}
		netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo != null && netInfo.isConnected()) {
			haveConnectedMobile = true;
		}
		// A connected active network of any type also counts as a connection.
		netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			haveConnectedWifi = true;
		}

		if (haveConnectedWifi || haveConnectedMobile) {
			// available
			return true;
		}

		// no connection
		return false;
	}

	public static StringBuilder inputStreamToString(InputStream is)
			throws IOException {
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		while ((line = rd.readLine()) != null) {
			// Line breaks are dropped, so lines are joined with nothing between them.
			total.append(line);
		}
		rd.close();

		// Return full string
		return total;
	}

	public static Boolean isCustomDownloader(Context context) {
		// Boolean.valueOf is true only for "true" ignoring case; a missing property gives false.
		return Boolean.valueOf(getProperty(context, "custom-downloader"));
	}

	public static String limitString(String str, int length) {
		// Capping at the string length avoids an out-of-range substring on short input.
		int end = Math.min(str.length(), length);
		return str.substring(0, end);
	}

	public static String md5(String pass) {
		String newpass = "";
		// Empty or null input gives "" rather than a hash.
		if (TextUtils.isEmpty(pass)) {
			return newpass;
		}
		MessageDigest mdEnc;
		try {
			mdEnc = MessageDigest.getInstance("MD5");
			mdEnc.update(pass.getBytes());
			byte[] md5 = mdEnc.digest();
			StringBuffer enc;
			enc = new StringBuffer();
			for (int i = 0; i < md5.length; i++) {
				// Adding 0x100 forces three hex digits, and the substring keeps the last two,
				// giving zero-padded bytes. Example: byte 0x0A becomes "10a", then "0a".
				enc.append(Integer.toHexString(0x0100 + (md5[i] & 0x00FF))
						.substring(1, 3));
			}
			newpass = enc.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "md5 exception: " + e);
		}

		return newpass;
	}

	public static PowerManager.WakeLock newFullWakeLock(Context context, String tag) {
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		return powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, tag);
	}

	public static void postNotification(Context context, String message,
			String title, String ticker) {

		long when = System.currentTimeMillis();
		Log.i(TAG, "Push notification received: " + message);

		if (message == null || message.length() == 0) {
			return;
		}

		if (title == null || title.length() == 0) {
			title = "Evolution";
		}

		if (ticker == null || ticker.length() == 0) {
			ticker = message;
		}

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = getResourceIdentifier(context, "icon_1", "drawable");

		// Create the status bar icon
		Notification notification = new Notification(icon, ticker, when);

		// Pending intent, to launch the main activity
		PendingIntent intent = PendingIntent.getActivity(
				context,
				0,
				new Intent(context, MainActivity.class),
				0);

		// Set the notification message and timestamp
		notification.setLatestEventInfo(context.getApplicationContext(), title,
				message, intent);

		// Send the notifications
		notificationManager.notify(NOTIFICATION_ID, notification);
		Log.i(TAG, "Push notification posted to status bar");
	}

	public static String readResponseBody(HttpResponse response)
			throws IllegalStateException, IOException {
		InputStream is = response.getEntity().getContent();
		return inputStreamToString(is).toString();
	}

	private static String readUrl(String urlString) throws Exception {
		BufferedReader reader = null;
		try {
			URL url = new URL(urlString);
			reader = new BufferedReader(
					new InputStreamReader(url.openStream()));
			StringBuffer buffer = new StringBuffer();
			int read;
			char[] chars = new char[1024];
			while ((read = reader.read(chars)) != -1)
				buffer.append(chars, 0, read);
			reader.close();

			return buffer.toString();
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Check if this app is configured to use Amazon services.
	 *
	 * @return true when using Amazon, false otherwise
	 */
	public static boolean useAmazonServices(Context context) {
		return false;
	}

	/**
	 * Check if this app is configured to use GameClub services.
	 * 
	 * @return true when using GameClub, false otherwise
	 */
	public static boolean useGameClub(Context context) {
		return false;
	}

	/**
	 * Check if this app is configured to use Google services.
	 *
	 * @return true when using Google, false otherwise
	 */
	public static boolean useGoogleServices(Context context) {
		return true;
	}

	/**
	 * Check if this app is configured to use iDreamSky services.
	 * 
	 * @return true when using iDreamSky, false otherwise
	 */
	public static boolean useIDreamSky(Context context) {
		return false;
	}

	/**
	 * Check if this app is configured to use specific services from a selected
	 * provider (e.g., "google").
	 * 
	 * @return true when using that provider, false otherwise
	 */
	private static boolean useServices(Context context, String type) {
		String mainServiceProvider = "";

		try {
			InputStream is = context.getAssets().open("main-service-provider");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(is));
			mainServiceProvider = bufferedReader.readLine();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get service provider metadata: " + e);
		}

		// Returns false when the asset is missing or empty, since the provider stays "" or null.
		if (type.equals(mainServiceProvider)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if this multiple APK (main + patch) or single APK.
	 *
	 * @return true when single APK, false for multiple APK
	 */
	public static boolean useSingleApk(Context context) {
		return false;
	}
}
