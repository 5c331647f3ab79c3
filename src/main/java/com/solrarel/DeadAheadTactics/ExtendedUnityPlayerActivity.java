package com.solrarel.DeadAheadTactics;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.abc.abc.getui.IntentService;
import com.abc.abc.getui.MyReceiver;
import com.abc.abc.getui.PushService;
import com.igexin.sdk.PushManager;
import com.solrarel.DeadAheadTactics.billing.SolrarelIAP;
import com.solrarel.androidlibs.googleplayservices.SolrarelPlayGamesService;
import com.sjmod.floatview.floatwindow.Util;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity host activity that also routes activity results and lifecycle events to billing, Play
 * Games and local notifications.
 */
public class ExtendedUnityPlayerActivity extends UnityPlayerActivity {

	/**
	 * Static so native plugin code can poll it without an instance. It is true only between
	 * onStart and onStop.
	 */
	private static boolean active = false;

	private MyReceiver myReceiver;

	public void initGeTui() {
		myReceiver = new MyReceiver(this);
		IntentFilter intentFilter = new IntentFilter(IntentService.ACTION);
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered with LocalBroadcastManager, so only in-process broadcasts with this action
		// and the default category reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,intentFilter);

		PushManager.getInstance().initialize(this.getApplicationContext(), PushService.class);
		PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), IntentService.class);
	}

	//checkPermision检测权限，判断当前SDK版本是否是6.0以上
	public void checkPermision() {
		// Runtime permission requests exist only from API 23 (M). Below that, permissions are
		// granted at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = new String[]{ "android.permission.READ_PHONE_STATE","android.permission.WRITE_EXTERNAL_STORAGE"};
			for (int i=0; i<permissions.length; i++) {
				int checkPermission = ContextCompat.checkSelfPermission(this,permissions[i]);
				if (checkPermission != PackageManager.PERMISSION_GRANTED) {
					// The whole array is requested, not just the missing entry, and this call
					// repeats once for every missing permission.
					ActivityCompat.requestPermissions(this,permissions,1);
				}
			}
		}
	}

	// Native plugin interface ***********************************************
	public static boolean IsApplicationActive() {
		return active;
	}

	public String GetCrossPromoSource() {
		String src = getIntent().getStringExtra("CrossPromoSource");
		// Returns an empty string, never null, when the launch intent carries no source.
		if (src == null) src = "";
		return src;
	}

	public boolean IsDeadAheadInstalled(String bundleID) {
		try {
			// A missing package throws NameNotFoundException and falls through to false. An
			// installed but disabled app also yields false.
			ApplicationInfo info = this.getPackageManager().getApplicationInfo(bundleID, 0);
			return info.enabled;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	public void LaunchDeadAhead(String bundleID, String src) {
		if (IsDeadAheadInstalled(bundleID)) {
			// Launch the installed app, passing the cross-promo source along
			Intent i = getPackageManager().getLaunchIntentForPackage(bundleID);
			// getLaunchIntentForPackage returns null when the package has no launcher activity.
			if (i != null) {
				i.putExtra("CrossPromoSource", src);
				startActivity(i);
			}
		}
	}

	public void NativeCrash() {
		throw new Error("Simulate native crash");
	}
	// Native plugin interface end *******************************************

	// Activity lifecycle
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each handler returns true when it claimed the result. Billing is asked first, and super
		// runs only if neither handler claimed it.
		if (!SolrarelIAP.Instance().onActivityResult(requestCode,resultCode,data) &&
				!SolrarelPlayGamesService.getInstance().onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkPermision();
		initGeTui();
		Util.initFV(this);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SolrarelPlayGamesService.getInstance().onResume();
	}

	@Override
	protected void onStart() {
		// Keeps UnityNotifications.visible in step with this activity, so a firing alarm is only
		// forwarded to the game while it is started.
		active = true;
		UnityNotifications.Instance().onStart();
		super.onStart();
	}

	@Override
	protected void onStop() {
		// After this, a fired alarm also posts a system notification.
		active = false;
		UnityNotifications.Instance().onStop();
		super.onStop();
	}
}
