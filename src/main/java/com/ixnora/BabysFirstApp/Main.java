/*
 * Runs the app's main grid screen. Unless the trial reports expired and the key package is not
 * found, it shows an endlessly scrolling grid of shuffled icon tiles, plays random songs on a
 * worker thread, and plays each icon's sound when its tile is tapped. The activity, the music
 * Runnable, the static adapter and the per-tap threads share static state: the player, the pause
 * and playing flags, the back counter and the back button. Ten back presses within the 7-second
 * window stop the music and open Exit.
 */
package com.ixnora.BabysFirstApp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class Main extends ModalFullScreenActivity {
	
	private EndlessGridView mGrid;

	static Button backbutton;
	/**
	 * Counts back presses toward the exit threshold of 10. The 7-second handler resets it to 0,
	 * and so does any icon tap.
	 */
	static int numberofbackpresses = 0;
	/**
	 * Keeps more than one reset Runnable from being posted at a time.
	 */
	private static boolean handlercreated = false;
	private static Toast backtoast;
	static MediaPlayer player;
	static MediaPlayer iconaudioplayer;
	/**
	 * Set while an icon sound plays, so the music loop keeps waiting instead of treating the
	 * paused player as finished.
	 */
	static boolean musicpaused = false;
	/**
	 * Blocks a new icon sound while one is playing; taps during that time do nothing.
	 */
	static boolean iconaudioplaying = false;
	BackgroundSound backgroundMusicThread;
	
	/**
	 * These fields refer to the ResourceArrays arrays themselves, so the in-place shuffle in
	 * onCreate reorders those shared arrays too.
	 */
	private static Integer[] songs = ResourceArrays.songs;
	
	private static Integer[] icons = ResourceArrays.icons;
	private static Integer[] icon_sounds = ResourceArrays.icon_sounds;
	private static String[] bgs = ResourceArrays.bgs;

	@SuppressLint("ShowToast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrialHelper myTrial;
		// 432000000 ms is 5 × 24 × 3600 × 1000, that is 5 days.
		myTrial = new TrialHelper(getBaseContext(), "DataBase.bfa", 432000000L); // 5 days
		if (myTrial.getIsExpired()){
			if (!myTrial.checkKeyInstalled("com.ixnora.BabysFirstApp.ProKey")){
			Intent expireIntent = new Intent(Main.this, Open.class);
			startActivity(expireIntent);
			finish();
			return;
			}
		}
		setContentView(R.layout.main);
		super.addFlags();

		long seed = System.currentTimeMillis();
		//same seed for both arrays keeps each icon paired with its sound
		icons = shuffleArray(icons,seed);
		icon_sounds = shuffleArray(icon_sounds,seed);	


		// The image loader singleton must be initialized before the adapter is set, because
		// getView calls displayImage on it.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(Main.this);
		ImageLoader.getInstance().init(config.build());
		
		mGrid = (EndlessGridView) findViewById(R.id.grid);

		mGrid.setAdapter(new IconGridAdapter(Main.this));

		// Sizing and the first scroll wait for a completed layout pass. The listener removes
		// itself, so this runs once.
		mGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() { 

				final DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				mGrid.setItemSize(dm);
				// Starting at half of MAX_INT on both axes leaves room to scroll in every
				// direction.
				mGrid.scrollTo(mGrid.MAX_INT/2, mGrid.MAX_INT/2);
				
				mGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		backgroundMusicThread = new BackgroundSound();
		// The music loop sleeps, so it runs on its own thread and not on the UI thread.
		new Thread(backgroundMusicThread).start(); 
		
		backbutton = (Button) findViewById(R.id.back_button);
		// One Toast is reused, so repeated presses update its text instead of queueing new toasts.
		backtoast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
	}
	
	// Fisher-Yates shuffle
	private Integer[] shuffleArray (Integer[] array, long seed) {
		// Each step swaps slot i with a random slot in [i, n); the first draw is discarded. Equal
		// seeds give equal draws, so two arrays of the same length get the same permutation.
		// Example with n=3: draws 2, 0, 0 swap slot 0 with slot 2 and leave slots 1 and 2 in
		// place.
		int n = array.length;
		System.out.println(""+n);
		Random random = new Random(seed);
		random.nextInt();
		for (int i = 0; i < n; i++) {
			int change = i + random.nextInt(n - i);
			int tmp_placeholder = array[i];
			array[i] = array[change];
			array[change] = tmp_placeholder;
		}
		return array;
	}
	
	public void onBackTilePressed(View view){
		this.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		numberofbackpresses++;
		if (numberofbackpresses < 10){
			// After the 3rd press the toast reads "Click Back 7 more times to exit". On the 10th
			// press no toast is shown and the exit branch runs.
			backtoast.setText("Click Back " + (10-numberofbackpresses) + " more times to exit");
			backtoast.show();
		}
		
		// The first press starts a 7000 ms timer that sets the count back to 0, so all ten presses
		// must fall within 7 seconds of that first press.
		if (!handlercreated){
			handlercreated = true;
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run()
        		{
					numberofbackpresses = 0;
					handlercreated = false;
        		}}, 7000);
		}
		if (numberofbackpresses >= 10){
			try{
				backgroundMusicThread.stop();   //we want this here to stop the thread from initializing a new player
				// The 1300 ms sleep blocks the UI thread before the player is stopped and
				// released. Any exception, such as one from a null player, is swallowed so Exit
				// still opens.
				Thread.sleep(1300);
				player.pause();
				player.stop();
				player.release();
			}catch(Exception e){}
			Intent exitIntent = new Intent(Main.this, Exit.class);
			startActivity(exitIntent);
			finish();
			}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public class BackgroundSound implements Runnable{
	    
		/**
		 * Volatile so that stop(), called on the UI thread, is seen by the music thread.
		 */
		private volatile boolean stopFlag = false;
		
		@Override
		public void run(){

			while(!stopFlag){
				try{
					Random rand = new Random();
					// The previous song's player is released before a new random song replaces it
					// in the shared static field.
					if (player != null) player.release();
					player = MediaPlayer.create(Main.this, songs[rand.nextInt(songs.length)]);
					player.setLooping(false);
					player.setVolume(50,50);
					player.start();
					Thread.sleep(1000);
					// Polls once a second. The wait ends when the song has finished and no icon
					// sound holds it paused, or when stop() was called.
					while ((player.isPlaying() || musicpaused) && !stopFlag){ 
						Thread.sleep(1000);
					}
				}
				catch (Exception e){
					// After a failure the outer loop goes on and tries another random song.
					e.printStackTrace();
				}
			}
		}
	
		public void stop(){
			stopFlag = true;
		}
	}
	
	public static class IconGridAdapter extends ArrayAdapter<Integer> {

		int itemWidth;
        int itemHeight;
        File imageDir;
        Context context;

		public IconGridAdapter(Context context) {
            // The item list is the static icons array, so onCreate shuffles it before building the
            // adapter.
            super(context, 0, Main.icons);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
            imageDir = context.getFilesDir();
            this.context = context;
			
			//128dp icons converted to pixels
			itemWidth = (int) (dm.xdpi * 128.0 / DisplayMetrics.DENSITY_DEFAULT);
			// xdpi and ydpi are used separately. For example, 320 dpi gives 320 × 128 / 160 = 256
			// pixels, with DENSITY_DEFAULT being 160.
			itemHeight = (int) (dm.ydpi * 128.0 / DisplayMetrics.DENSITY_DEFAULT);
        }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){

                // A new ImageView is created on every call; convertView is not reused.
                ImageView tile = new ImageView(context);
                
                // Taking the position modulo the array length lets the grid ask for positions past
                // the array, so the icons repeat.
                int thisResource = icons[position % icons.length];
                boolean isExitButton = thisResource == R.drawable.exit_button;

                //scaled icons are cached as PNG files in the app's files dir
                File imageFile = new File(imageDir, thisResource + ".png");

                // The scaled bitmap is written only when no cached file exists. If writing fails,
                // the partial file is deleted so a later call tries again.
                if (!imageFile.exists()){
                    Bitmap b = BitmapFactory.decodeResource(context.getResources(), thisResource);
                    b = Bitmap.createScaledBitmap(b, itemWidth, itemHeight, false);
                    FileOutputStream fs = null;
                    try {
                        fs = new FileOutputStream(imageFile);
                        b.compress(Bitmap.CompressFormat.PNG, 100, fs);
                    } catch (Exception e) {
                        e.printStackTrace();
                        imageFile.delete();
                    } finally {
                        if (fs != null) {
                            try {
                                fs.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                tile.setMinimumHeight(itemHeight);
                tile.setMinimumWidth(itemWidth);
                tile.setMaxHeight(itemHeight);
                tile.setMaxWidth(itemWidth);

                // The cached PNG is shown through the image loader as a file URI built from its
                // path.
                ImageLoader.getInstance().displayImage("file:///" + imageFile.toString(), tile);
				tile.setBackgroundColor(Color.parseColor(bgs[(int) (bgs.length*Math.random())]));//pick a random background color from the list of bgs
				tile.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (isExitButton){   //this is exit button
							backbutton.performClick();
						}
						else if (!iconaudioplaying){
							// A tap resets the back counter, so tapping tiles between back presses
							// breaks an exit sequence.
							numberofbackpresses = 0;
							Thread t = new Thread(new Runnable()
							{
							@Override
							public void run()
							{
								// The sound plays on its own thread because it sleeps until
								// playback ends. It pauses the background player and sets
								// musicpaused so the music loop waits.
								iconaudioplaying = true;
								musicpaused=true;
								player.pause();
								try {
									// The sound uses the same position modulo as the icon. This
									// keeps them paired because both arrays were shuffled with one
									// seed.
									iconaudioplayer = MediaPlayer.create(getContext(), icon_sounds[position % icon_sounds.length]);
									iconaudioplayer.setLooping(false);
									iconaudioplayer.setVolume(80,80);
									iconaudioplayer.start();
									try{
										Thread.sleep(1000);
										while (iconaudioplayer.isPlaying()){
											Thread.sleep(500);
										}
									}catch (Exception e){}
									iconaudioplayer.stop();
									iconaudioplayer.release();
								}catch (Exception e){
									e.printStackTrace();
								}
								// The flags are cleared and the music resumes after the sound ends
								// or fails.
								iconaudioplaying = false;
								try{ player.start(); }catch(Exception e){}   //the player is released once the screen exits
								musicpaused=false;
							}
							});
							t.start();
						}
					}
				});

                return tile;
		}
                                                                                                                                                                    
		/**
		 * Changes the background only with about a 10% chance per call. It indexes up to 7, so bgs
		 * must hold at least 8 entries.
		 */
		public View changeBGColor(final View view){
				if (Math.random()>.9){
					view.setBackgroundColor(Color.parseColor(bgs[(int) (8 * Math.random())]));//pick a random background color from the first 8 bgs
				}
				return view;
		}
	}
}
