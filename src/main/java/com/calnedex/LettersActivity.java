/*
 * Shows a grid of letters, either for the plain letter screen or for the select-letter game,
 * depending on the is_select_letter_game intent extra, and sells one in-app item. onCreate sets up
 * views, then audio and the database helper, then listeners, the letter adapter and a chained
 * fade-in, in that order because setupLetters needs the helper and sound fields set earlier.
 * Purchase and restore both use the bound billing service: if it is not yet bound they bind and
 * let onServiceConnected resume the work, otherwise they run a background task. A confirmed
 * purchase is stored in the database, and then the letter list and adapter are rebuilt.
 */
package com.calnedex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnedex.adapter.LettersAdapter;
import com.calnedex.config.Config;
import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.model.LetterItem;
import com.calnedex.util.AppUtils;
import com.calnedex.util.CrashHandler;
import com.calnedex.util.NetworkChecker;
import com.calnedex.widget.LayoutImageAware;
import com.android.vending.billing.IInAppBillingService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LettersActivity extends AppCompatActivity implements View.OnClickListener, Animation.AnimationListener {

	private static final String TAG = LettersActivity.class.getSimpleName();
	private SoundPool soundPool;
	/**
	 * Sample id returned by SoundPool.load for the button click; it can be played only after
	 * soundLoaded turns true.
	 */
	private int soundId;
	AudioManager audioManager;
	float currentVolume;
	float maxVolume;
	/**
	 * Current music volume divided by the maximum, used as both left and right play volume; with 9
	 * of 15 it is 0.6, and both operands are floats, so this is not integer division.
	 */
	public float volumeRatio;
	GridView lettersGrid;
	ImageView backButton;
	ImageView characterImage;
	LettersAdapter adapter;

	RelativeLayout rootView;
	RelativeLayout bubbleLayout;
	RelativeLayout buyLayout;

	/**
	 * Holds the purchase flag, the music setting and the letter lists; it is created in
	 * initAudioAndImages, which is why onResume checks it for null.
	 */
	AlefDatabaseHelper progress;

	TextView instructionBubble;
	Animation characterFadeIn;
	Animation bubbleFadeIn;
	Animation instructionFadeIn;
	public ImageLoader imageLoader;
	public DisplayImageOptions displayOptions;

	NetworkChecker networkChecker;

	List<LetterItem> letters = new ArrayList<LetterItem>();
	/**
	 * Active letters, or active consonants in the select-letter game; a value below 5 makes
	 * setupLetters show a snackbar with the minimum.
	 */
	int activeLetterCount = 5;

	boolean soundLoaded = false;
	boolean musicEnabled = false;
	boolean isPurchased;

	boolean isSelectLetterGame;

	/**
	 * Null until the connection completes and again after a disconnect; startPurchase and
	 * startRestore bind whenever they find it null.
	 */
	IInAppBillingService billingService;
	/**
	 * Resumes the waiting operation once bound: a purchase when purchasePending is set, otherwise
	 * a restore.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);

			if (purchasePending)
				startPurchase();
			else
				startRestore();
		}
	};
	boolean restorePending;
	/**
	 * Both response codes are written by PurchaseTask on its background thread and read later in
	 * its onPostExecute.
	 */
	int responseCode;
	int buyResponseCode;
	boolean purchasePending;
	/**
	 * When true, PurchaseTask returns only the price string, and onPostExecute just clears this
	 * flag without starting a purchase.
	 */
	boolean priceOnly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.activity_letters);

		networkChecker = new NetworkChecker(getApplicationContext());
		// Defaults to false, so the plain letter screen shows when the extra is absent.
		isSelectLetterGame = getIntent().getBooleanExtra("is_select_letter_game", false);

		initViews();
		initAudioAndImages();
		setListeners();
		setupLetters();
		initAnimations();

	}

	private void initViews() {
		lettersGrid = (GridView) findViewById(R.id.gvLetters);
		backButton = (ImageView) findViewById(R.id.ivBack);
		rootView = (RelativeLayout) findViewById(R.id.layoutRootView);
		characterImage = (ImageView) findViewById(R.id.ivCharacter);
		bubbleLayout = (RelativeLayout) findViewById(R.id.layoutBubble);
		instructionBubble = (TextView) findViewById(R.id.tvInstructionBubble);

		// This works only because onCreate reads isSelectLetterGame before calling initViews.
		if (isSelectLetterGame) {
			instructionBubble.setText(getString(R.string.select_letter_game));
		}

		buyLayout = (RelativeLayout) findViewById(R.id.layoutBuy);
	}

	void initAudioAndImages() {

		progress = new AlefDatabaseHelper(getApplicationContext());

		// Caches images in memory and on disk and applies EXIF orientation.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(0)
				.showImageForEmptyUri(0)
				.showImageOnFail(0)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
		imageLoader = ImageLoader.getInstance();

		// background image drawn into the root layout
		imageLoader.displayImage("drawable://" + R.drawable.background_letters, new LayoutImageAware(rootView), displayOptions);

		// Read once here; onResume reads the database again instead of using this field.
		isPurchased = progress.isInAppPurchased();

		musicEnabled = progress.isMusicOn();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		// Up to 10 simultaneous streams on the music stream, the same stream the volume keys
		// adjust.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);


		// Also pushes the flag into the adapter, which got the earlier value in its constructor;
		// any exception from that call is ignored.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				try {
					soundLoaded = true;
					adapter.setSoundLoaded(soundLoaded);
				} catch (Exception ignore) {

				}
			}
		});
		// Loading is asynchronous: the id is returned at once, but playback waits for the
		// load-complete listener.
		soundId = soundPool.load(this, R.raw.music_button_press, 1);


		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);


		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// This first ratio is also handed to the adapter when setupLetters builds it.
		volumeRatio = currentVolume / maxVolume;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the music setting and purchase state so changes made elsewhere take effect;
		// INVISIBLE hides the buy button but keeps its layout space.
		if (progress != null) {
			musicEnabled = progress.isMusicOn();
			if (progress.isInAppPurchased()) {
				buyLayout.setVisibility(View.INVISIBLE);
			} else {
				buyLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		soundPool.release();
		// Unbinds only when a service object was received.
		if (billingService != null)
			unbindService(serviceConnection);

		// Releases the view tree, then requests collection and finalization several times before
		// the superclass teardown.
		AppUtils.releaseViewTree(findViewById(R.id.layoutRootView));
		System.gc();
		System.runFinalization();
		System.gc();
		Runtime.getRuntime().gc();

		super.onDestroy();
	}

	void initAnimations() {
		characterFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fade_in_anim);

		bubbleFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fade_in_anim);

		instructionFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fade_in_anim);

		// The character appears 500 ms after onCreate; the end of its fade starts the bubble, and
		// the end of that starts the instruction text, in onAnimationEnd. The listeners below are
		// attached before the delay runs out.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				characterImage.setVisibility(View.VISIBLE);
				characterImage.startAnimation(characterFadeIn);
			}
		}, 500);

		characterFadeIn.setAnimationListener(this);
		bubbleFadeIn.setAnimationListener(this);
		instructionFadeIn.setAnimationListener(this);


	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		buyLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {


		// Every click plays the button sound when music is on and the sample is loaded.
		if (musicEnabled && soundLoaded) {
			soundPool.play(soundId, volumeRatio, volumeRatio, 1, 0, 1f);
		}

		switch (v.getId()) {
			case R.id.ivBack:
				// The 100 ms delay lets the click sound start before the screen closes.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						onBackPressed();
					}
				}, 100);


				break;

			case R.id.layoutBuy:
				// As the last case, this needs no break.
				startPurchase();
		}


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys change the music stream with the system UI and refresh the cached ratio so
		// adapter sounds follow; other keys go to the superclass, and any exception returns false.
		boolean handled = false;
		try {

			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
					updateVolume();
					handled = true;
					break;


				case KeyEvent.KEYCODE_VOLUME_DOWN:
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
					updateVolume();
					handled = true;
					break;

				default:
					handled = super.onKeyDown(keyCode, event);
					break;
			}

		} catch (Exception ignore) {

		}

		return handled;
	}

	void updateVolume() {

		// Requires the adapter from setupLetters, since the new values are pushed into it.
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volumeRatio = currentVolume / maxVolume;

		adapter.setCurrentVolume(currentVolume);
		adapter.setMaxVolume(maxVolume);
		adapter.setVolume(volumeRatio);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Loads the letters for the current mode and builds a new adapter from a snapshot of the sound
	 * and volume state; calling it again after a purchase replaces the grid's adapter.
	 */
	private void setupLetters() {

		letters = progress.getLetters(isSelectLetterGame);
		adapter = new LettersAdapter(this, rootView, isSelectLetterGame, letters, soundPool, soundId, soundLoaded, musicEnabled, audioManager, currentVolume, maxVolume, volumeRatio);
		lettersGrid.setAdapter(adapter);
		if (isSelectLetterGame) {
			activeLetterCount = progress.getActiveConsonantCount();

		} else {
			activeLetterCount = progress.getActiveLetterCount();
		}
		if (activeLetterCount < 5) {
			AppUtils.showSnackbar(this, rootView, getString(R.string.min_letters, 5));
		}


	}


	@Override
	public void onAnimationEnd(Animation animation) {

		// Chains the fades: the end of the character fade reveals the bubble, and the end of the
		// bubble fade reveals the instruction text; the instruction fade's end does nothing.
		if (animation == characterFadeIn) {
			bubbleLayout.setVisibility(View.VISIBLE);
			bubbleLayout.startAnimation(bubbleFadeIn);
		} else if (animation == bubbleFadeIn) {
			instructionBubble.setVisibility(View.VISIBLE);
			instructionBubble.startAnimation(instructionFadeIn);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}


	public void startPurchase() {

		// When unbound, marks the purchase as pending and binds to the Play Store billing service,
		// so onServiceConnected calls back into this method; when bound, it needs a network
		// connection before running PurchaseTask.
		if (billingService == null) {
			purchasePending = true;
			Intent serviceIntent =
					new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		} else {

			if (networkChecker.isNetworkConnected())
				new PurchaseTask().execute();
			else
				AppUtils.showSnackbar(this, rootView, getString(R.string.network_error));

		}
	}

	public void startRestore() {


		// restorePending is set here, but the connection callback picks restore only because
		// purchasePending is false.
		if (billingService == null) {
			restorePending = true;
			Intent serviceIntent =
					new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {

			if (networkChecker.isNetworkConnected())
				new RestoreTask().execute();
			else
				AppUtils.showSnackbar(this, rootView, getString(R.string.network_error));
		}

	}

	void onPurchaseSuccess() {
		// Stores the purchase first, then hides the button, reports success and reloads the
		// letters.
		progress.setInAppPurchased();
		buyLayout.setVisibility(View.INVISIBLE);

		AppUtils.showSnackbar(this, rootView, getString(R.string.success_purchase));
		setupLetters();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 121 matches the request code used when PurchaseTask launches the buy intent; only
		// RESULT_OK data whose productId equals the item id, ignoring case, counts, and malformed
		// JSON is only logged.
		if (requestCode == 121) {
			if (resultCode == Activity.RESULT_OK) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					if (sku.equalsIgnoreCase("com.calnedex.inapp"))
						onPurchaseSuccess();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}


	/**
	 * Checks owned items: returns 0 if the item is listed, 8 if the query succeeded without it,
	 * passes 3 through, and returns -1008 for any other code or a RemoteException.
	 */
	private class RestoreTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... voids) {

			try {
				Bundle ownedItems = billingService.getPurchases(3, getPackageName(),
						"inapp", null);

				int responseCode = ownedItems.getInt("RESPONSE_CODE");
				Log.d(TAG, " response for restore " + String.valueOf(responseCode));
				if (responseCode == 0)

				{
					ArrayList<String> purchases = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					// Each list entry is compared directly with the product id string, ignoring
					// case.
					for (String purchase : purchases) {
						if (purchase.equalsIgnoreCase("com.calnedex.inapp"))
							return 0;
					}
					return 8;
				} else if (responseCode == 3)
					return 3;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return -1008;
		}

		@Override
		protected void onPostExecute(Integer responseCode) {

			showRestoreResult(responseCode);
		}

		/**
		 * Clears restorePending, then maps 0 to success (which also records the purchase), 4 to
		 * invalid purchase, 8 to not yet purchased, and everything else to a restore error.
		 */
		protected void showRestoreResult(Integer responseCode) {
			super.onPostExecute(responseCode);
			restorePending = false;
			String toast;
			if (responseCode == 0) {
				toast = getString(R.string.restore_success_purchase);
				onPurchaseSuccess();
			} else if (responseCode == 4) {
				toast = getString(R.string.invalid_purchase);
			} else if (responseCode == 8) {
				toast = getString(R.string.not_purchased_yet);
			} else {
				toast = getString(R.string.restore_error);
			}

			AppUtils.showSnackbar(LettersActivity.this, rootView, toast);
		}
	}

	/**
	 * Fetches the item's details and parses the price from the first entry; in priceOnly mode it
	 * returns that price, otherwise, when the query code is 0, it asks for a buy intent with
	 * Config.payload and returns that bundle only when its code is also 0. Any exception or other
	 * code yields null.
	 */
	private class PurchaseTask extends AsyncTask<Void, Void, Object> {


		@Override
		protected Object doInBackground(Void... voids) {

			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add("com.calnedex.inapp");
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			try {
				Bundle priceBundle = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
				responseCode = priceBundle.getInt("RESPONSE_CODE");

				ArrayList<String> responseList = priceBundle.getStringArrayList("DETAILS_LIST");
				String price = new JSONObject(responseList.get(0)).getString("price");

				if (priceOnly)
					return price;
				else if (priceBundle.getInt("RESPONSE_CODE") == 0) {
					Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "com.calnedex.inapp", "inapp", Config.payload);
					buyResponseCode = buyIntentBundle.getInt("RESPONSE_CODE");
					if (buyResponseCode == 0)

						return buyIntentBundle;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}



		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Clearing this makes later service connections resume a restore instead.
			purchasePending = false;
			if (priceOnly) {
				priceOnly = false;
			} else {
				String error = String.valueOf(responseCode);
				error = String.valueOf(buyResponseCode);

				// 7: item already owned, restore it instead
				if (buyResponseCode == 7) {
					startRestore();
				} else if (result != null) {
					// Launches the Play Store buy screen; its result comes back to
					// onActivityResult under request code 121.
					Bundle buyBundle = (Bundle) result;
					PendingIntent purchaseIntent = buyBundle.getParcelable("BUY_INTENT");
					try {
						startIntentSenderForResult(purchaseIntent.getIntentSender(),
								121, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
								Integer.valueOf(0));
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}

				} else {

					// Reached when no buy bundle came back and the code was not 7.
					AppUtils.showSnackbar(LettersActivity.this, rootView, getString(R.string.connection_error));

				}
			}
		}

	}
}
