/*
 * Fills the screen with the launcherpopupbg layout and centers the presshomebutton text in the
 * bundled font. It then fires a HOME intent with NEW_TASK and CLEAR_TOP, so a launcher, or the
 * chooser opened by Exit, appears over this background. It keeps no state and handles no input.
 */
package com.ixnora.BabysFirstApp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class LauncherPopupScreen extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.launcherpopupbg);
        TextView tv = (TextView) findViewById(R.id.presshomebutton);
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Max And The Dust.otf");
		tv.setTypeface(tf); 
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        
	    Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
	}
}
