/*
 * Tests the trial period, which is stored both in a named file and in the default preferences
 * under expireTime. A new install gets five days, the earlier of the two expiries decides, and a
 * pro key counts when it is installed as a package or when an activity answers its action.
 */
package com.ixnora.BabysFirstApp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class TrialHelperTest extends HostSetup {

	/**
	 * 5 × 24 × 60 × 60 × 1000 ms.
	 */
	private static final long FIVE_DAYS = 432000000L;
	private static final String PRO_KEY = "com.ixnora.BabysFirstApp.ProKey";
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Test
	public void newInstallStartsFiveDayTrialInBothStores() {
		long before = System.currentTimeMillis();
		assertFalse(new TrialHelper(context, "DataBase.bfa", FIVE_DAYS).getIsExpired());
		// Robolectric has no external storage mounted, so the trial file is in the files dir.
		assertTrue(new File(context.getFilesDir(), "DataBase.bfa").exists());
		long expiry = prefs.getLong("expireTime", 0);
		// The expiry must lie between the test's start plus five days and now plus five days, so
		// it was set from the clock during the call.
		assertTrue(expiry >= before + FIVE_DAYS && expiry <= System.currentTimeMillis() + FIVE_DAYS);
		assertFalse(new TrialHelper(context, "DataBase.bfa", FIVE_DAYS).getIsExpired());
	}

	@Test
	public void earlierExpiryWinsSoResettingOneStoreDoesNotExtendTrial() {
		// The file holds a past expiry: clearing the preferences starts no new trial.
		new TrialHelper(context, "Past.bfa", -1000L).getIsExpired();
		prefs.edit().clear().commit();
		assertTrue(new TrialHelper(context, "Past.bfa", FIVE_DAYS).getIsExpired());

		// The preferences hold a past expiry and the file a future one.
		assertFalse(new TrialHelper(context, "Future.bfa", FIVE_DAYS).getIsExpired());
		prefs.edit().putLong("expireTime", 1).commit();
		// The file still holds an expiry five days ahead, yet the preference expiry of 1 wins.
		assertTrue(new TrialHelper(context, "Future.bfa", FIVE_DAYS).getIsExpired());
	}

	@Test
	public void proKeyCountsAsPackageOrActivity() {
		TrialHelper trial = new TrialHelper(context, "DataBase.bfa", FIVE_DAYS);
		assertFalse(trial.checkKeyInstalled(PRO_KEY));

		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = "other.key";
		handler.activityInfo.name = "other.key.Unlock";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(PRO_KEY), handler);
		assertTrue(trial.checkKeyInstalled(PRO_KEY));
		// The handler is registered for the exact action, so a longer name finds no match.
		assertFalse(trial.checkKeyInstalled(PRO_KEY + ".Other"));

		PackageInfo key = new PackageInfo();
		key.packageName = PRO_KEY + ".Package";
		shadowOf(context.getPackageManager()).installPackage(key);
		// No handler exists for this name, so only the installed package makes the check pass.
		assertTrue(trial.checkKeyInstalled(PRO_KEY + ".Package"));
	}
}
