/*
 * Runs the screen shown after leaving the locked grid. On creation it removes the app's
 * device-admin registration and applies a bundled font to its text and buttons. The leave button
 * calls leaveApp, which resets home-app defaults through showLauncherPopup, starts
 * LauncherPopupScreen as a new task and finishes. The credits button opens a dialog built from the
 * credits layout. Back is swallowed in both onBackPressed and onKeyDown, so the two buttons are
 * the only ways off this screen.
 */
package com.ixnora.BabysFirstApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Exit extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exitscreen);
		// Removing the admin tied to MyDeviceAdminReceiver here ends the device-admin grant as
		// soon as this screen opens, before either button is pressed.
		ComponentName cn = new ComponentName(this, MyDeviceAdminReceiver.class);  // registered receiver   
		DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDPM.removeActiveAdmin(cn);

		TextView header = (TextView) findViewById(R.id.ExitTextHeader);
		// The font is loaded once and shared by the header, body and both buttons. The asset path
		// must match the file under assets/fonts, or createFromAsset throws.
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Max And The Dust.otf");
		header.setTypeface(tf);
		
		TextView body = (TextView) findViewById(R.id.ExitTextBody);
		body.setTypeface(tf);
		
		Button leaveapp = (Button) findViewById(R.id.leaveappbutton);
		leaveapp.setTypeface(tf);
		Button viewcredits = (Button) findViewById(R.id.viewcreditsbutton);
		viewcredits.setTypeface(tf);
	}

	public void leaveApp(View v){
		
		//Reset the preferred home activity and bring up the launcher chooser
		showLauncherPopup(getBaseContext());
		// LauncherPopupScreen is started only after the chooser has been requested. finish() then
		// drops this screen, so coming back to the app does not land here.
		Intent startLauncherPopup = new Intent(this, LauncherPopupScreen.class);
		startLauncherPopup.addCategory(Intent.CATEGORY_HOME);
		startLauncherPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startLauncherPopup);
		finish();
	}
	
	void showLauncherPopup(Context c) {
		// Clearing this package's preferred activities removes any "always use as home" choice
		// pointing here, so the next HOME intent is not routed straight back.
		getPackageManager().clearPackagePreferredActivities(this.getPackageName());
		
		PackageManager pm = this.getPackageManager();
		ComponentName cn = new ComponentName(this.getPackageName(), this.getPackageName() + ".FakeLauncher");
		// The FakeLauncher alias is cycled disabled, enabled and disabled, so it is left disabled
		// before the block below enables it again.
		pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		//enable the fake launcher alias and send a HOME intent so the launcher chooser comes up
		PackageManager p = c.getPackageManager();
		// c is the base context passed by leaveApp, so this name addresses the same package's
		// FakeLauncher as above.
		cn = new ComponentName(c, c.getPackageName() + ".FakeLauncher");
		p.setComponentEnabledSetting(cn,  PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK is required here because the intent is started from a context that is not an
		// activity.
		selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(selector);

		//Disable the fake launcher alias again
		p.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	public void viewCredits(View view){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.credits);
		
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Max And The Dust.otf");
		
		Button dialogTitle = (Button) dialog.findViewById(R.id.DialogTitle);
		dialogTitle.setTypeface(tf);

	    LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.DialogBody);
	    // Every direct child of DialogBody is cast to TextView. The credits layout must therefore
	    // hold only TextViews directly under it, or this throws ClassCastException.
	    for ( int i = 0; i < layout.getChildCount(); i++ ) {
	        TextView tv = (TextView) layout.getChildAt(i);                    
	        tv.setTypeface(tf);
	    }
		
		Button dialogButton = (Button) dialog.findViewById(R.id.closeDialog);
		dialogButton.setTypeface(tf);

		// The dialog is a final local so this listener can dismiss it.
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	@Override
	public void onBackPressed() {
		//Back is ignored on this screen
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key here as well as in onBackPressed blocks back on both key paths.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
