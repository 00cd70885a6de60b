/*
 * Runs the start screen: on each resume it removes this app's device-admin status, styles the
 * title and instructions, and starts a background task that writes scaled PNG copies of the icons
 * in ResourceArrays into the app's files directory. When that task ends it asks TrialHelper
 * whether the trial has expired and whether the key package is installed, stores the answer in
 * trialExpired and enables the launch button. launchApp reads that flag: it either resets the
 * preferred home setting and opens the home chooser and LauncherPopupScreen, or opens the store
 * page for the key package, and finishes this screen in both cases.
 */
package com.ixnora.BabysFirstApp;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Open extends Activity {

	Button launchappbutton;
	ProgressBar cacheProgress;
	TextView loadingText;
	
	/**
	 * Starts true, so launchApp goes to the store until onPostExecute has run the trial check.
	 */
	Boolean trialExpired = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The layout is set in onResume rather than onCreate, so the views are restyled and the
		// cache task restarted each time this screen returns.
		setContentView(R.layout.open);

		// Get an instance of a Component to represent this component.
		ComponentName devAdminReceiver = new ComponentName(this,
				MyDeviceAdminReceiver.class);

		// Make sure this app is no longer an active device admin
		DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Runs on every resume, so admin status is dropped each time this screen comes back.
		mDPM.removeActiveAdmin(devAdminReceiver);

		TextView tv = (TextView) findViewById(R.id.Title);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/Max And The Dust.otf");
		tv.setTypeface(tf);

		TextView instructions = (TextView) findViewById(R.id.WelcomeInstructions);
		instructions.setTypeface(tf);

		SpannableString spannablecontent = new SpannableString(instructions.getText()
				.toString());
		ImageSpan imageSpan = new ImageSpan(getBaseContext(),
				R.drawable.exit_button_small);
		// Puts the exit-button image over the first four characters matching "EXIT" in the
		// instruction text, so that text must contain the word for the span range to be valid.
		spannablecontent.setSpan(imageSpan, instructions.getText().toString()
				.indexOf("EXIT"), instructions.getText().toString().indexOf("EXIT") + 4,
				0);

		instructions.setText(spannablecontent);

		launchappbutton = (Button) findViewById(R.id.launchappbutton);
		launchappbutton.setTypeface(tf);

		cacheProgress = (ProgressBar) findViewById(R.id.cacheProgress);
		loadingText = (TextView)findViewById(R.id.loadingTextView);
		loadingText.setTypeface(tf);
		
		// A new task starts on every resume; icons already cached are skipped, so later runs
		// mostly just report progress.
		new TileCacherAsyncTask().execute();
	}

	private class TileCacherAsyncTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			int length = ResourceArrays.icons.length;
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Target size is 128 at the default 160 dpi, scaled by the screen's physical dpi: an
			// xdpi of 320 gives 256 px wide.
			int itemWidth = (int) (dm.xdpi * 128.0 / DisplayMetrics.DENSITY_DEFAULT);
			int itemHeight = (int) (dm.ydpi * 128.0 / DisplayMetrics.DENSITY_DEFAULT);
			
			 // Get the app's private files directory.
	         File imageDir = getFilesDir();
	        FileOutputStream out = null;
		 
	         for (int i = 0; i < length; i++) {
				int icon = ResourceArrays.icons[i];
				
				// Each cache file is named by the icon's resource id plus .png, so one icon maps
				// to one file.
				File imageFile =  new File(imageDir, icon + ".png" );
				
				// Cache a scaled copy of each icon that isn't stored yet
				if (!imageFile.exists()){
			         Bitmap bmp = BitmapFactory.decodeResource(getResources(),
			                     icon);
		        
			        // Scaled without filtering; width and height are scaled separately, so aspect
			        // ratio changes when xdpi and ydpi differ.
			        Bitmap imgScaled = Bitmap.createScaledBitmap(bmp, itemWidth, itemHeight, false);			   
			     
			        
			        try {
			            out = new FileOutputStream(imageFile);
		            	imgScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
		            } catch (Exception e) {
		                e.printStackTrace();
		                // A failed write deletes the partial file, so the exists check retries
		                // that icon on the next run.
		                imageFile.delete();
		            } finally {
		                try{
		                    if (out != null ) {
		                        out.close();
		                    }
		                } catch(IOException e) {
		                    e.printStackTrace();
		                }
		            }
			    }
				
				// Progress is computed before counting the current icon: with 4 icons it reports
				// 0, 25, 50 and 75, and the bar is hidden at the end instead of filling.
				publishProgress((int) ((i / (float) length) * 100));
			}
		    	
			// Per-icon failures are only logged, so the result is true on every path.
			return true;
		}
		
		 @Override
	     protected void onProgressUpdate(Integer... progress) {
	         cacheProgress.setProgress(progress[0]);
	     }		

		 @Override
	     protected void onPostExecute(Boolean result) {
			 
			 // The trial check runs on the UI thread after caching, so the button state is only
			 // set once every icon has been processed.
			 TrialHelper th = new TrialHelper(Open.this.getBaseContext(), "DataBase.bfa", 432000000L);
				// check license key
				if ((th.getIsExpired())
						&& (!th.checkKeyInstalled("com.ixnora.BabysFirstApp.ProKey"))) {
					trialExpired = true;
					launchappbutton.setText("Free Trial has Expired");
					// Both branches enable the button; only the flag and the label differ.
					launchappbutton.setEnabled(true);
				} else {
					trialExpired = false;
					launchappbutton.setEnabled(true);
				}
			 
	         loadingText.setVisibility(View.GONE);
	         cacheProgress.setVisibility(View.GONE);
	     }		
	}

	public void launchApp(View view) {

		if (!trialExpired) {
			showLauncherPopup(this.getBaseContext());

			Intent showPopUp = new Intent(this, LauncherPopupScreen.class);
			// NEW_TASK with CLEAR_TOP starts the popup in a task of its own and clears activities
			// above an existing instance of it.
			showPopUp.addCategory(Intent.CATEGORY_HOME);
			showPopUp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(showPopUp);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("market://details?id=com.ixnora.BabysFirstApp.ProKey"));
			startActivity(intent);
		}

		Open.this.finish();
	}

	/*
	 * Function so the application can be started and then stopped in order to
	 * bring up the "Complete with" dialog box.
	 */
	void showLauncherPopup(Context c) {

		// reset preferred launcher
		getPackageManager().clearPackagePreferredActivities(getPackageName());

		// change component status to show "Complete with..."
		PackageManager pm = getPackageManager();
		// Toggles FakeLauncher disabled, enabled, disabled, leaving it disabled before the chooser
		// step below.
		ComponentName cn = new ComponentName(getPackageName(), getPackageName()
				+ ".FakeLauncher");
		pm.setComponentEnabledSetting(cn,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(cn,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(cn,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		// "Complete with..."
		PackageManager p = c.getPackageManager();
		ComponentName cN = new ComponentName(c, c.getPackageName()
				+ ".FakeLauncher");
		// FakeLauncher is enabled only while the HOME intent is started and is disabled again as
		// soon as startActivity returns.
		p.setComponentEnabledSetting(cN,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(selector);
		p.setComponentEnabledSetting(cN,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

	}
}
