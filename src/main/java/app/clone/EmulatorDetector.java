/*
 * Gathers device and build values into a string map while eight checks each decide on one emulator
 * hint, and packs the hints into a bit mask. getEmulatorType runs runChecks once, turns the mask
 * into a result of 0, 1 or 2, and caches both in static fields shared by every caller. getFlags,
 * getProperties and isRealDevice read that cached state and throw IllegalStateException until
 * getEmulatorType has run. Each check records what it read even when it returns false, and a check
 * that throws logs the exception and counts as not matched.
 */
package app.clone;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import util.AppUtils;
import app.tracking.CrashLogger;

/**
 * Runs a fixed set of device checks once and caches the outcome in static fields. Every public
 * method except getEmulatorType throws until getEmulatorType has run.
 */
public class EmulatorDetector {

	private static final String tag = "EmulatorDetector";
	/**
	 * Insertion-ordered, so values come out in the order the checks ran; runChecks clears it
	 * before the checks start.
	 */
	private static final LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();

	/**
	 * Set only by runChecks; once true, getEmulatorType returns the cached result without running
	 * the checks again.
	 */
	private static boolean detected = false;
	/**
	 * 0 when no check matched, 2 for a strong match, 1 for weaker hints only; getEmulatorType
	 * derives it from flags.
	 */
	private static int result;
	/**
	 * One bit per check, set in runChecks: 1 build values, 2 radio, 4 CPU, 8 operator, 16
	 * launcher, 32 Bluetooth, 64 Wi-Fi, 128 files.
	 */
	private static long flags = 0;

	private static boolean checkBluetooth() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Recorded as "1" when an adapter exists and "0" when none does; a missing adapter is
			// the hint.
			properties.put("emu.bluetooth", adapter == null ? "0" : "1");
			return adapter == null;
		} catch (Exception e) {
			Log.e(tag, "CheckBluetooth exception", e);
			CrashLogger.recordException(e);
		}
		return false;
	}

	private static boolean checkBuildProperties() {
		// Counts how many of the seven value groups below match, at most one point per group.
		int rating = 0;
		try {
			String PRODUCT = Build.PRODUCT;
			properties.put("build.product", PRODUCT);
			String MANUFACTURER = Build.MANUFACTURER;
			properties.put("build.manufacturer", MANUFACTURER);
			String MODEL = Build.MODEL;
			properties.put("build.model", MODEL);
			String BRAND = Build.BRAND;
			properties.put("build.brand", BRAND);
			String DEVICE = Build.DEVICE;
			properties.put("build.device", DEVICE);
			String HARDWARE = Build.HARDWARE;
			properties.put("build.hardware", HARDWARE);
			String FINGERPRINT = Build.FINGERPRINT;
			properties.put("build.fingerprint", FINGERPRINT);
			properties.put("build.board", Build.BOARD);
			properties.put("build.bootloader", Build.BOOTLOADER);
			properties.put("build.os_version", Build.VERSION.RELEASE);
			properties.put("build.os_sdk", Integer.toString(Build.VERSION.SDK_INT));

			// Each if adds one point when any of its listed values matches; contains matches a
			// substring, while equals needs the whole value.
			if (PRODUCT.contains("sdk") || PRODUCT.contains("google_sdk")
				|| PRODUCT.contains("Droid4X") || PRODUCT.contains("sdk_x86")
				|| PRODUCT.contains("sdk_google") || PRODUCT.contains("vbox86p")) ++rating;
			if (MANUFACTURER.equals("unknown") || MANUFACTURER.equals("Trend")
				|| MANUFACTURER.equals("vmos") || MANUFACTURER.equals("QEMU")
				|| MANUFACTURER.equals("Genymotion")) ++rating;
			if (BRAND.equals("generic") || BRAND.equals("generic_x86")
				|| BRAND.equals("AndyOS")) ++rating;
			if (DEVICE.contains("generic") || DEVICE.contains("generic_x86")
				|| DEVICE.contains("Droid4X") || DEVICE.contains("generic_x86_64")
				|| DEVICE.contains("gce_x86") || DEVICE.equals("vpro_arm64")
				|| DEVICE.contains("vbox86p")) ++rating;
			if (MODEL.equals("sdk") || MODEL.equals("google_sdk")
				|| MODEL.equals("TaintArt for x86") || MODEL.equals("vmos")
				|| MODEL.contains("Emulator") || MODEL.contains("Droid4X")
				|| MODEL.contains("Android SDK built for")) ++rating;
			if (HARDWARE.equals("goldfish") || HARDWARE.equals("vbox86")
				|| HARDWARE.equals("vbox64") || HARDWARE.equals("ranchu")
				|| HARDWARE.equals("Android") || HARDWARE.equals("andy")) ++rating;
			if (FINGERPRINT.contains("generic/sdk/generic")
				|| FINGERPRINT.contains("generic_x86/sdk_x86/generic_x86")
				|| FINGERPRINT.contains("generic_x86_64") || FINGERPRINT.contains("generic/google_sdk/generic")
				|| FINGERPRINT.contains("vbox86p") || FINGERPRINT.contains("generic/vbox86p/vbox86p")
				|| FINGERPRINT.startsWith("andy/andy/andy")) ++rating;
		} catch (Exception e) {
			// If a Build value is null, its contains or equals call throws, the points gained so
			// far are kept and the remaining groups are skipped.
			Log.e(tag, "CheckBuildValues exception", e);
			CrashLogger.recordException(e);
		}
		// Example: hardware "goldfish", brand "generic" and model "sdk" give a rating of 3, which
		// passes the greater-than-two test; two matching groups alone return false.
		properties.put("build.rating", Integer.toString(rating));
		return (rating > 2);
	}

	private static boolean checkCpu() {
		final String[] keywords = {"intel", "core", "pentium", "xeon", "celeron",
			"dual-core", "i3", "i5", "i7", "i9", "amd", "ryzen", "threadripper", "radeon", "android", "virtual"};
		try {
			StringBuilder info = new StringBuilder();
			// /proc/cpuinfo holds "key : value" lines; the loop stops at the first line whose key
			// names the CPU model or hardware.
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String value;
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					value = null;
					break;
				}
				// A limit of 2 splits only at the first colon, so values containing colons stay
				// whole; lines without a colon are skipped.
				String[] parts = line.split(":", 2);
				if (parts.length <= 1) continue;
				// Spaces in the key become underscores, so "model name" is compared as model_name.
				String key = parts[0].trim().replace(" ", "_");
				value = parts[1].trim();
				if (key.equals("model_name") || key.equals("cpu_model") || key.equals("Hardware")) {
					// Whitespace is collapsed and the text lowercased, so the keyword tests below
					// ignore case.
					value = value.replaceAll("\\s+", " ").toLowerCase();
					break;
				} else {
					// Lines read before a model key are kept, joined by "|", and stored only when
					// no model key was found.
					info.append(line.replaceAll("\\s+", " "));
					info.append("|");
				}
			}
			reader.close();
			// value is null when the file ended without a model key.
			if (!AppUtils.isNullOrEmpty(value)) {
				properties.put("emu.cpu", value);
				// Two matching desktop CPU keywords mark an emulator
				int matches = 0;
				for (int i = 0; i < keywords.length; i++) {
					if (value.contains(keywords[i])) ++matches;
					// Returns as soon as a second keyword is found; e.g. "intel(r) core(tm)
					// i7-8700" matches intel, then core, and returns true.
					if (matches >= 2) return true;
				}
			} else properties.put("emu.cpuinfo", info.toString());
		} catch (Exception e) {
			Log.e(tag, "checkCPU exception", e);
			CrashLogger.recordException(e);
		}
		return false;
	}
	
	private static boolean checkFiles() {
		final String[] paths = {"/mnt/windows", "/mnt/windows/BstSharedFolder", "/dev/qemu_pipe"};
		ArrayList<String> files = new ArrayList<String>();
		
		try {
			for (int i = 0; i < paths.length; i++){
				String path = paths[i];
				File file = new File(path);
				// Only existing paths are collected; the list is stored as text, and any existing
				// path sets the flag.
				if (file.exists()) files.add(path);
			}
		} catch (Exception e) {
			// A failure stops the scan; the paths found before it are still recorded and decide
			// the result.
			Log.e(tag, "checkFiles exception", e);
		}
		properties.put("emu.files", files.toString());
		return !files.isEmpty();
	}

	private static boolean checkLauncher(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);

			ArrayList<String> userLaunchers = new ArrayList<String>();
			// Every app that can handle the home intent, recorded even when none matches.
			List<ResolveInfo> launchers = packageManager.queryIntentActivities(intent, 0);
			for (ResolveInfo info : launchers) userLaunchers.add(info.activityInfo.packageName);
			properties.put("emu.launchers", userLaunchers.toString());

			// With MATCH_DEFAULT_ONLY this is the launcher the home intent resolves to; a null
			// result makes the next line throw into the catch, so the check returns false without
			// testing the list.
			ResolveInfo defaultLauncher = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			String name = defaultLauncher.activityInfo.packageName;
			properties.put("emu.launcher", name);

			// The default launcher is tested first, then every home app against the same package
			// names.
			switch (name) {
				case "com.bluestacks.gamepophome":
				case "com.bluestacks.appmart":
				case "com.microvirt.launcher2":
				case "com.ldmnq.launcher3":
				case "com.vphone.launcher":
				case "ch.deletescape.lawnchair":
					return true;
			}

			for (String ln : userLaunchers) {
				switch (ln) {
					case "com.bluestacks.gamepophome":
					case "com.bluestacks.appmart":
					case "com.microvirt.launcher2":
					case "com.ldmnq.launcher3":
					case "com.vphone.launcher":
					case "ch.deletescape.lawnchair":
						return true;
				}
			}
		} catch (Exception e) {
			Log.e(tag, "CheckLauncher exception", e);
			CrashLogger.recordException(e);
		}
		return false;
	}
	
	private static boolean checkNetworkOperator(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			// Without the telephony feature nothing is read or recorded and the check returns
			// false.
			if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				
				String operator = telephonyManager.getNetworkOperatorName();
				properties.put("emu.operator", operator);
				
				String simOperator = telephonyManager.getSimOperator();
				String networkOperator = telephonyManager.getNetworkOperator();
				// Stored as "sim,network", the two operator codes joined by a comma.
				properties.put("emu.mccmnc", simOperator + "," + networkOperator);
				
				// getTypeAllocationCode exists only from Android 10 (API 29) on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					String tac = telephonyManager.getTypeAllocationCode();
					properties.put("emu.tac", tac);
				}

				if (operator.equalsIgnoreCase("Android")) return true;
				if (operator.equalsIgnoreCase("Android Virtual Operator")) return true;
				// An empty operator name counts only together with a SIM or network code of 31002;
				// an empty name with other codes is not flagged.
				if (operator.equals("") && (simOperator.equals("31002") || networkOperator.equals("31002"))) return true;
			}
		} catch (Exception e) {
			Log.e(tag, "CheckNetworkOperator exception", e);
			CrashLogger.recordException(e);
		}
		return false;
	}

	private static boolean checkRadio() {
		try {
			String radio = Build.getRadioVersion();
			properties.put("emu.radio", radio);
			// The two AppUtils calls name the cases in which a null or an empty radio version is
			// normal; in those cases the value is not flagged.
			if (AppUtils.isNullRadioExpected() && radio == null) return false;
			if (AppUtils.isEmptyRadioExpected() && radio != null && radio.isEmpty()) return false;
			// Otherwise a null or empty radio version sets the flag and any other value does not.
			return AppUtils.isNullOrEmpty(radio);
		} catch (Exception e) {
			Log.e(tag, "CheckRadio exception", e);
			CrashLogger.recordException(e);
		}
		return false;
	}

	private static boolean checkWifi(Context context) {
		try {
			WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			// Without connection info nothing is recorded and the check returns false.
			if (info == null) return false;
			String ssid = info.getSSID();
			if (ssid != null) {
				ssid = ssid.toLowerCase();
				// Stored lowercased but still with any surrounding quotes.
				properties.put("emu.ssid", ssid);
				// A quoted SSID such as VirtWifi in double quotes is stored with its quotes and
				// compared as virtwifi, which matches below.
				if (ssid.length() >= 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
					ssid = ssid.substring(1, ssid.length() - 1);
				}
				if (ssid.equals("bluestacks")) return true;
				if (ssid.equals("vmoswifi")) return true;
				if (ssid.equals("wiredssid")) return true;
				if (ssid.equals("my_wifi")) return true;
				if (ssid.equals("fakewifi")) return true;
				if (ssid.equals("virtwifi")) return true;
				// The suffix comes from AppUtils and is tested only after the fixed names.
				if (ssid.endsWith(AppUtils.getEmulatorSsidSuffix(context))) return true;
			}
		} catch (Exception e) {
			Log.e(tag, "CheckWifi exception", e);
			CrashLogger.recordException(e);
		}
		return false;
	}

	public static int getEmulatorType(Context context) {
		// Only the first call runs the checks; later calls return the cached result even with a
		// different context.
		if (detected) return result;

		runChecks(context);

		// Build values or CPU decide alone; otherwise two of operator, launcher, wifi and files are needed
		if ((flags & 1L) > 0) {
			// The build-value flag alone gives 2, before any other bit is looked at.
			result = 2;
		} else if (flags == 0) {
			// No bit set at all gives 0.
			result = 0;
		} else if ((flags & 4L) > 0) {
			result = 2;
		} else if (Long.bitCount(flags & 216L) >=2) {
			// 216 is 8+16+64+128; e.g. flags 72 (operator and Wi-Fi) give 2, while flags 34 (radio
			// and Bluetooth) fall through to 1.
			result = 2;
		} else result = 1;

		// Stored after the checks, so getProperties also returns the mask and the result.
		properties.put("EmulatorFlags", Long.toString(flags));
		properties.put("EmulatorResult", Integer.toString(result));
		// The crash logger key is set only when some check matched.
		if (flags > 0) CrashLogger.setCustomKey("EmulatorFlags", Long.toString(flags));
		return result;
	}

	public static long getFlags() {
		if (!detected) throw new IllegalStateException("detect() must be called first.");
		return flags;
	}

	public static LinkedHashMap<String, String> getProperties() {
		if (!detected) throw new IllegalStateException("detect() must be called first.");
		// Returns the shared map itself, so changes made by a caller show in every later call.
		return properties;
	}

	public static boolean isRealDevice() {
		if (!detected) throw new IllegalStateException("detect() must be called first.");
		// Only the build-value bit counts here; a device whose result is 2 from the CPU check
		// alone still reports true.
		return (flags & 1L) <= 0;
	}

	private static void runChecks(Context context) {
		// Starts from an empty map and mask so they hold only this run.
		properties.clear();
		flags = 0;

		// Checks run in this order, which also sets the order of keys in properties.
		if (checkBuildProperties()) flags |= 1L;
		if (checkRadio()) flags |= 2L;
		if (checkCpu()) flags |= 4L;
		if (checkNetworkOperator(context)) flags |= 8L;
		if (checkLauncher(context)) flags |= 16L;
		if (checkBluetooth()) flags |= 32L;
		if (checkWifi(context)) flags |= 64L;
		if (checkFiles()) flags |= 128L;

		// Set last, so the getters keep throwing until every check has finished.
		detected = true;
	}

}
