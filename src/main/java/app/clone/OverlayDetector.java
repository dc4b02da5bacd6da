/*
 * Watches taps on one view and warns the user when another app may draw over the screen or act
 * through accessibility. startMonitoring attaches the touch listener and a settings observer, and
 * stopMonitoring removes both. On each tap release, onTouch runs detectOverlay when the system
 * marked the window as obscured; otherwise, once per change to the enabled accessibility services,
 * checkAccessibilityServices looks for an enabled service that can perform gestures. Either
 * finding sends a log message through report, shows a dialog linking to the settings screens, and
 * consumes the tap.
 */
package app.clone;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import api.PushManager;
import app.api.request.LogMessageRequest;
import app.tracking.CrashLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import za.co.callevik.mxgalaxywars.R;

public class OverlayDetector implements View.OnTouchListener {

  private static final String tag = "OverlayDetector";

  /**
   * Supplies the package manager, content resolver and system services, and hosts the dialog.
   */
  private final AppCompatActivity activity;
  private final View view;
  /**
   * Any change to the enabled accessibility services clears checked, so the next tap runs the
   * check again. The change arrives on the UI thread, where the taps are checked.
   */
  private final ContentObserver settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
  @Override
  public void onChange(boolean selfChange) {
	super.onChange(selfChange);
	checked = false;
  }
};
/**
 * True only after a check found no gesture-capable service, so later taps skip it; a finding
 * leaves it false, so the next tap checks again.
 */
private boolean checked = false;
/**
 * Starts at 0 and holds the hash of the last message sent, so an unchanged finding is not sent
 * twice.
 */
private int lastReportHash;

public OverlayDetector(AppCompatActivity activity, View view) {
  this.activity = activity;
  this.view = view;
}

private boolean checkAccessibilityServices() {
  for (AccessibilityServiceInfo service : getEnabledAccessibilityServices()) {
	// Only services that can perform gestures count; the first one not listed by isTrustedPackage
	// is reported and ends the check.
	if ((service.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0) {
	  ServiceInfo info = service.getResolveInfo().serviceInfo;
	  if (isTrustedPackage(info.packageName)) continue;
	  report(2, getOverlayPackages(), getAccessibilityPackages(), info.packageName);
	  showWarningDialog(info.packageName, false);
	  return false;
	}
  }
  return true;
}

private HashSet<String> getAccessibilityPackages() {
  HashSet<String> packages = new HashSet<>();
  for (AccessibilityServiceInfo service : getEnabledAccessibilityServices()) {
	packages.add(service.getResolveInfo().serviceInfo.packageName);
  }
  return packages;
}

private HashSet<String> getOverlayPackages() {
  HashSet<String> packages = new HashSet<>();
  // GET_PERMISSIONS is needed so requestedPermissions is filled in.
  List<PackageInfo> apps = activity.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
  for (PackageInfo app : apps) {
	// System apps and updated system apps are skipped.
	if ((app.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
	  continue;
	if (app.requestedPermissions == null) continue;
	for (int i = 0; i < app.requestedPermissions.length; i++) {
	  // A package counts once it requests SYSTEM_ALERT_WINDOW; the break stops at the first match.
	  if (app.requestedPermissions[i].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
		packages.add(app.packageName);
		break;
	  }
	}
  }
  return packages;
}

private List<AccessibilityServiceInfo> getEnabledAccessibilityServices() {
  List<AccessibilityServiceInfo> serviceInfoList = new ArrayList<>();
  String enabledServices = Settings.Secure.getString(activity.getContentResolver(),
	  Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
  // A null setting means no services are enabled and yields an empty list.
  if (enabledServices == null) return serviceInfoList;

  // Create list of enabled packages
  TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
  // The setting lists enabled components separated by colons; only their package names are kept,
  // and entries that do not parse are dropped.
  splitter.setString(enabledServices);
  HashSet<String> packages = new HashSet<>();
  while (splitter.hasNext()) {
	ComponentName cn = ComponentName.unflattenFromString(splitter.next());
	if (cn != null) {
	  packages.add(cn.getPackageName());
	}
  }

  // Create list of enabled services and return.
  AccessibilityManager accessibility = (AccessibilityManager)activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
  List<AccessibilityServiceInfo> enabledList = accessibility.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
  // When the manager reports no enabled services, the installed list is used instead and filtered
  // by the packages taken from the setting.
  List<AccessibilityServiceInfo> installedList = enabledList.isEmpty() ? accessibility.getInstalledAccessibilityServiceList() : enabledList;

  for (AccessibilityServiceInfo info : installedList) {
	// Matching is by package, so every listed service of an enabled package is included.
	if (packages.contains(info.getResolveInfo().serviceInfo.packageName)) {
	  serviceInfoList.add(info);
	}
  }

  return serviceInfoList;
}

// Accessibility services that are never reported
private boolean isTrustedPackage(String name) {
  switch (name) {
	case "io.funswitch.blocker":
	case "com.eyefilter.nightmode.bluelightfilter":
	case "com.google.android.marvin.talkback":
	case "com.antivirus":
	case "com.samsung.accessibility":
	case "screen.translator.voice.translate":
	case "com.zaz.translate":
	case "com.lgeha.nuts":
	case "com.google.android.apps.accessibility.voiceaccess":
	case "com.codefish.sqedit":
	case "com.hnib.smslater":
	case "com.leavjenn.longshot":
	case "com.stayfocused":
		return true;
  }
  return false;
}

// Apps with both overlay and accessibility access that are not reported as overlays
private boolean isIgnoredPackage(String name) {
  switch (name) {
	case "com.antivirus":
	case "com.att.assistivetouch2":
	case "com.jamworks.dynamicspot":
	case "com.kms.free":
	case "com.treydev.pns":
	case "com.catalinagroup.callrecorder":
	case "com.appstar.callrecorder":
	case "com.appspot.app58us.backkey":
	case "com.camel.corp.universalcopy":
	case "com.truecaller":
		return true;
  }
  return false;
}

private String describePackages(HashSet<String> packages) {
  ArrayList<String> array = new ArrayList<>();
  PackageManager pm = activity.getPackageManager();

  for (String packageName : packages) {
	try {
	  ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
	  CharSequence name = pm.getApplicationLabel(app);
	  if (name != null) {
		// Each entry reads "package (label)"; a missing label gives the bare package name, and a
		// lookup failure keeps the name as given.
		array.add(String.format(Locale.US, "%1$s (%2$s)", app.packageName, name));
	  } else array.add(app.packageName);
	} catch (Exception e) {
	  array.add(packageName);
	}
  }
  return array.toString();
}

private void report(int detection, HashSet<String> overlays, HashSet<String> accessibilities, String suspect) {
  // The suspect is not part of the hash; e.g. the same detection type with unchanged overlay and
  // accessibility sets sends nothing, even if the suspect differs.
  int hash = detection + overlays.hashCode() + accessibilities.hashCode();

  if (lastReportHash != hash) {
	LogMessageRequest message = new LogMessageRequest(3);
	message.addExtra("build.os_version", Build.VERSION.RELEASE);
	message.addExtra("build.os_sdk", Integer.toString(Build.VERSION.SDK_INT));

	message.addExtra("detection", Integer.toString(detection));
	message.addExtra("overlay", describePackages(overlays));
	message.addExtra("accessibility", describePackages(accessibilities));
	message.addExtra("suspect", suspect);

	PushManager.getInstance().send(message, null);
	// Updated only after the send call returns, so a call that throws leaves the old hash in
	// place.
	lastReportHash = hash;
  }
}

private boolean detectOverlay() {
  HashSet<String> overlays = getOverlayPackages();
  HashSet<String> accessibilities = getAccessibilityPackages();

  String suspect = null;
  // The first package that has an enabled service, requests overlay permission and is listed by
  // neither isTrustedPackage nor isIgnoredPackage becomes the suspect; with several, HashSet order
  // decides which.
  for (String packageName : accessibilities) {
	if (isTrustedPackage(packageName)) continue;
	if (!overlays.contains(packageName)) continue;
	if (isIgnoredPackage(packageName)) continue;

	suspect = packageName;
	break;
  }

  boolean detected = (suspect != null);
  if (detected) {
	// Detection type 1 marks this path; the accessibility path reports type 2.
	report(1, overlays, accessibilities, suspect);
	showWarningDialog(suspect, true);
  }
  return detected;
}

private void showWarningDialog(String packageName, boolean overlay) {
  // A finishing or destroyed activity cannot show a dialog, so the warning is dropped; report has
  // already run by then.
  if (activity.isFinishing() || activity.isDestroyed()) return;

  try {
	PackageManager pm = activity.getPackageManager();
	CharSequence name = pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
	// The app label replaces the package name in the message when it can be found; otherwise the
	// package name is shown.
	if (name != null) packageName = name.toString();
  } catch (PackageManager.NameNotFoundException e) {
	// ignore
  } catch (Exception e) {
	CrashLogger.recordException(e);
  }

  AlertDialog.Builder builder = new AlertDialog.Builder(activity)
	  .setTitle(R.string.screen_overlay_title)
	  .setMessage(String.format(activity.getString(R.string.screen_overlay_message), packageName));

  Drawable icon = ContextCompat.getDrawable(activity, R.drawable.ic_error_outline_white_24px);
  icon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
  builder.setIcon(icon);

  builder.setPositiveButton(R.string.settings_accessibility, new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	  try {
		dialog.dismiss();
		Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		activity.startActivity(intent);
	  } catch (ActivityNotFoundException e) {
		Log.w(tag, "No manager accessibility settings", e);
	  }
	}
  });

  // The overlay-settings button is added only for overlay findings and only from Android 6.0 (API
  // 23), where ACTION_MANAGE_OVERLAY_PERMISSION exists.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && overlay) {
	builder.setNegativeButton(R.string.settings_overlay, new DialogInterface.OnClickListener() {
	  @Override
	  public void onClick(DialogInterface dialog, int which) {
		try {
		  dialog.dismiss();
		  Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		  activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		  Log.w(tag, "No manage overlay settings", e);
		}
	  }
	});
  }

  builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
	@Override
	public void onDismiss(DialogInterface dialog) {
	  dialog.dismiss();
	}
  });

  CrashLogger.logMessage("Dialog : OverlayDetector");
  builder.show();
}

public void stopMonitoring() {
  view.setOnTouchListener(null);
  // Once the observer is unregistered, settings changes no longer reset checked.
  activity.getContentResolver().unregisterContentObserver(settingsObserver);
}

public void startMonitoring() {
  view.setOnTouchListener(this);
  // The observer listens to the same secure setting that getEnabledAccessibilityServices reads.
  Uri uri = Settings.Secure.getUriFor("enabled_accessibility_services");
  activity.getContentResolver().registerContentObserver(uri, false, settingsObserver);
}

@Override
public boolean onTouch(View v, MotionEvent event) {
  // Only the release of a tap is checked; every other action passes through.
  if (event.getAction() != MotionEvent.ACTION_UP) return false;

  // The obscured flag marks a touch that passed through another visible window; this test runs on
  // every release, whatever checked holds.
  if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
	return detectOverlay();
  }

  // Check if any accessibility service that can perform gestures is active
  if (!checked) {
	checked = checkAccessibilityServices();
	// Returning true consumes the tap, so taps stay blocked while a gesture-capable service is
	// found.
	return !checked;
  }

  return false;
}

}
