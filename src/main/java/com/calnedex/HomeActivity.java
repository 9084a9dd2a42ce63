/*
 * Runs the app's home menu: it loads a background image, plays a click sound, and after a short
 * delay sends each button tap to the learn, game, info or social screens, or to an in-app
 * purchase. Purchase and restore both use a billing service that is bound only when first needed.
 * The first call binds it, and the connection callback calls startPurchase or startRestore again
 * once the binder arrives. PurchaseTask fetches the price and a buy intent off the main thread,
 * then opens the store dialog, whose result comes back to onActivityResult under request code 121;
 * RestoreTask checks owned items instead. Both success paths end in onPurchaseComplete, which
 * records the unlock and hides the purchase button.
 */
package com.calnedex;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.calnedex.config.Config;
import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.util.AppUtils;
import com.calnedex.util.CrashHandler;
import com.calnedex.util.GameIdStore;
import com.calnedex.util.MusicManager;
import com.calnedex.util.NetworkChecker;
import com.calnedex.widget.LayoutImageAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    Context context;
    
    RelativeLayout rootLayout;
    ImageView logoView, learnView, gameView, fullAppView, infoView, facebookView;

    public ImageLoader imageLoader;
    public DisplayImageOptions imageOptions;

    Intent lastIntent;

    AudioManager audioManager;
    /**
     * Kept as floats so currentVolume / maxVolume divides without integer truncation; for example,
     * 7 of 15 gives a volumeRatio of about 0.47 rather than 0.
     */
    float currentVolume;
    float maxVolume;
    public float volumeRatio;
    /**
     * Set only by the load-complete callback, so taps made before the click sound has finished
     * loading play silently.
     */
    boolean soundLoaded = false;
    /**
     * Mirrors purchaseStore.isMusicOn(), read in initialize and read again in every onResume.
     */
    boolean soundEnabled = false;
    private SoundPool soundPool;
    private int soundId;
    NetworkChecker networkChecker;

    /*PURCHASE RELATED*/
    IInAppBillingService billingService;
    /**
     * purchaseResponseCode receives the getSkuDetails response code, while restoreResponseCode
     * receives the getBuyIntent response code, which onPostExecute compares with 7.
     */
    int purchaseResponseCode,restoreResponseCode;
    boolean restoreRequested;
    /**
     * onServiceConnected reads only purchaseOnConnect: when it is false, any connection runs the
     * restore flow. Each task clears its own flag when it finishes.
     */
    boolean purchaseOnConnect, restoreOnConnect;
    /**
     * Binding is asynchronous, so this callback resumes whichever flow asked for the bind. Nulling
     * billingService on disconnect makes the next startPurchase or startRestore bind again.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy that both background tasks call.
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (purchaseOnConnect) {
                startPurchase();
            } else {
                startRestore();
            }
        }
    };
    private static final String TAG = HomeActivity.class.getSimpleName();
    AlefDatabaseHelper purchaseStore;
    GameIdStore gameCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers CrashHandler as the default handler for uncaught exceptions on every thread of
        // the process, not just this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(HomeActivity.this));
        setContentView(R.layout.activity_home);

        // Order matters: initialize uses rootLayout and logoView, and setClickListeners uses the
        // other views, so bindViews must run first.
        bindViews();
        initialize();
        setClickListeners();
    }

    private void bindViews() {
        logoView = (ImageView)findViewById(R.id.ivLogo);
        learnView = (ImageView)findViewById(R.id.ivLearn);
        gameView = (ImageView)findViewById(R.id.ivGame);
        fullAppView = (ImageView)findViewById(R.id.ivFullApp);
        infoView = (ImageView)findViewById(R.id.ivInfo);
        facebookView = (ImageView)findViewById(R.id.ivFacebook);
    
        rootLayout = (RelativeLayout)findViewById(R.id.layoutRootView);
    }

    private void initialize() {
        context = HomeActivity.this;
        purchaseStore = new AlefDatabaseHelper(context);
        gameCounter = new GameIdStore(context);

        networkChecker = new NetworkChecker(context);

        // Memory and disk caching let the large home background be reused without decoding it
        // again each time this screen is created.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(0).showImageForEmptyUri(0).showImageOnFail(0).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage("drawable://" + R.drawable.background_home, new LayoutImageAware(rootLayout), imageOptions);

        soundEnabled = purchaseStore.isMusicOn();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Allows up to 10 overlapping streams on the music stream, so quick repeated taps can
        // overlap.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        // Loading is asynchronous: soundId is returned at once, but play only succeeds after the
        // callback above sets soundLoaded.
        soundId = soundPool.load(this, R.raw.music_button_press, 1);

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeRatio = currentVolume / maxVolume;
        // On devices without an on-screen navigation bar and with density at xhdpi or higher, the
        // logo's top and bottom margins are replaced with dimension values, converted to whole
        // pixels by the int cast.
        if(AppUtils.hasOnScreenNavigationBar(context) == false && getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)logoView.getLayoutParams();
            lp.setMargins(0, (int)getResources().getDimension(R.dimen.hardware_nav_home_logo_top_padding), 0, (int)getResources().getDimension(R.dimen.hardware_nav_home_logo_bottom_padding));
            logoView.setLayoutParams(lp);
        }
    }

    private void setClickListeners() {
        learnView.setOnClickListener(this);
        gameView.setOnClickListener(this);
        fullAppView.setOnClickListener(this);
        infoView.setOnClickListener(this);
        facebookView.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // The click sound starts at once, while navigation waits 100 ms so the sound begins before
        // the screen changes or finishes.
        if(soundEnabled && soundLoaded == true) {
            soundPool.play(soundId, volumeRatio, volumeRatio, 1, 0, 1.0f);
        }

        // The Handler is created on the main thread, so the delayed switch runs on the UI thread,
        // where starting activities and showing snackbars are allowed.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch(view.getId()) {
                    // Purchase stays on this screen; its dialog result returns through
                    // onActivityResult.
                    case R.id.ivFullApp:
                        startPurchase();
                        break;
                    case R.id.ivLearn:
                        lastIntent = new Intent(HomeActivity.this, LearnActivity.class);
                        startActivity(lastIntent);
                        // Learn and Game finish the home screen, so Back from them does not return
                        // here. Info does not finish it, so Back comes back.
                        finish();
                        break;
                    case R.id.ivGame:
                        lastIntent = new Intent(HomeActivity.this, GameActivity.class);
                        startActivity(lastIntent);
                        finish();
                        break;
                    case R.id.ivInfo:
                        lastIntent = new Intent(HomeActivity.this, ComingSoonActivity.class);
                        startActivity(lastIntent);
                        break;
                    case R.id.ivFacebook:
                        // Without a connection only a snackbar is shown. With one, the native
                        // app's page URI is used when that package is installed, otherwise the web
                        // URL opens. Any exception, such as no handler for the intent, shows a
                        // generic error.
                        if(networkChecker.isNetworkConnected()) {
                            // Facebook intent
                            try {
                                Intent facebookIntent;
                                if(AppUtils.isPackageInstalled(context, "com.facebook.katana")) {
                                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                                } else {
                                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/000000000000000"));
                                }
                                startActivity(facebookIntent);
                            } catch (Exception e) {
                                AppUtils.showSnackbar(HomeActivity.this, rootLayout, getString(R.string.error_occurred));
                            }
                        } else {
                            AppUtils.showSnackbar(HomeActivity.this, rootLayout, getString(R.string.network_error));
                        }
                        break;
                }
            }
        }, 100);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key goes to MusicManager. For the volume keys, the ratio is recomputed so the next
        // click plays at the new level, and returning true marks the key as handled here.
        MusicManager.adjustVolume(keyCode);
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeRatio = currentVolume / maxVolume;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the music flag and the purchase button on every return to this screen, so
        // changes made while away take effect.
        if(purchaseStore != null) {
            soundEnabled = purchaseStore.isMusicOn();
            if(purchaseStore.isInAppPurchased()) {
                // Hide the button
                fullAppView.setVisibility(View.GONE);
            } else {
                fullAppView.setVisibility(View.VISIBLE);
            }
        }
        // Pausing everything first ensures only track 0 plays while this screen is shown.
        MusicManager.pauseAll();
        if(soundEnabled) {
            MusicManager.play(HomeActivity.this, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MusicManager.pauseAll();

        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onDestroy() {
        // The sound pool is released. The billing service is unbound only when billingService is
        // non-null, meaning a connection was made.
        soundPool.release();
        if (billingService != null)
            unbindService(billingConnection);
        AppUtils.releaseViewTree(rootLayout);

        System.gc();
        System.runFinalization();
        System.gc();
        Runtime.getRuntime().gc();

        super.onDestroy();
    }

    // Initiate purchase
    public void startPurchase() {
        // A null billingService means there is no connection yet: the flag is set and a bind
        // starts, and the connection callback calls this method again, which then takes the else
        // branch.
        if(billingService == null) {
            purchaseOnConnect = true;
            Intent connectIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // setPackage makes the service intent explicit, which bindService requires from
            // Android 5.0 onward.
            connectIntent.setPackage("com.android.vending");
            bindService(connectIntent, billingConnection, BIND_AUTO_CREATE);
        } else {
            if(networkChecker.isNetworkConnected()) {
                new PurchaseTask().execute((Void) null);
            } else {
                AppUtils.showSnackbar(context, rootLayout, getString(R.string.network_error));
            }
        }
    }

    // Restore task started here
    public void startRestore() {
        // Same lazy-binding pattern as startPurchase, for the restore flow.
        if(billingService == null) {
            restoreOnConnect = true;
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            bindService(intent, billingConnection, BIND_AUTO_CREATE);
        } else {
            if(networkChecker.isNetworkConnected()) {
                new RestoreTask().execute((Void) null);
            } else {
                AppUtils.showSnackbar(context, rootLayout, getString(R.string.network_error));
            }
        }
    }

    /**
     * Shared by both the purchase result and a successful restore. The unlock is saved first, so
     * onResume keeps the button hidden afterwards.
     */
    void onPurchaseComplete() {
        purchaseStore.setInAppPurchased();

        // Hide the button
        fullAppView.setVisibility(View.GONE);

        AppUtils.showSnackbar(context, rootLayout, getString(R.string.success_purchase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*PURCHASE RELATED*/
        if(requestCode == 121 && resultCode == RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            try {
                // The purchase data is JSON. Only a productId matching the product, compared
                // case-insensitively, unlocks the app; a JSONException is only logged.
                JSONObject jsonObject = new JSONObject(purchaseData);
                String newTxn = jsonObject.getString("productId");

                // Purchase complete. If product id is correct unlock full app
                if(newTxn.equalsIgnoreCase("com.calnedex.inapp")) {
                    onPurchaseComplete();
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class PurchaseTask extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... uri) {
            return fetchBuyIntent(uri);
        }

        protected Object fetchBuyIntent(Void... uri) {
            // Queries details for the single product id. The price is read from the first entry of
            // DETAILS_LIST.
            ArrayList<String> skuList = new ArrayList <String>();
            skuList.add("com.calnedex.inapp");
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            try {
                // Uses billing API version 3 and item type "inapp". This is a blocking remote
                // call, which is why it runs in doInBackground.
                Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                purchaseResponseCode = skuDetails.getInt("RESPONSE_CODE");

                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                // An empty or missing DETAILS_LIST throws here, and the catch below turns that
                // into a null result.
                JSONObject object = new JSONObject(responseList.get(0));
                String sku = object.getString("price");
                // When restoreRequested is set, the price string is returned instead of a buy
                // intent, and onPostExecute only clears the flag.
                if (restoreRequested) {
                    return sku;
                } else {
                    // A buy intent is requested only when the details query returned 0. The bundle
                    // is returned only when getBuyIntent also returned 0.
                    if(skuDetails.getInt("RESPONSE_CODE") == 0) {
                        Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                                "com.calnedex.inapp", "inapp", Config.payload);
                        restoreResponseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                        if(restoreResponseCode == 0) {
                            return buyIntentBundle;
                        }
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
            // Null covers every failure or non-zero response, and onPostExecute reports it as a
            // connection error.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            purchaseOnConnect = false;
            if (restoreRequested) {
                restoreRequested = false;
            } else {
                String nullString = String.valueOf(purchaseResponseCode);
                String nullString2 = String.valueOf(restoreResponseCode);

                // Code 7 (already purchased, per the comment) is checked before the null test
                // because result is null in that case. The flow switches to restore, which
                // confirms ownership and unlocks.
                if (restoreResponseCode == 7) {
                    // Already Purchased
                    startRestore();
                    return;
                }

                if (result != null) {
                    PendingIntent pendingIntent = ((Bundle) result).getParcelable("BUY_INTENT");
                    try {
                        // Opens the store purchase dialog with an empty fill-in intent and zero
                        // flags; its outcome arrives in onActivityResult under request code 121.
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 121, new Intent(),
                                Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                } else {
                    AppUtils.showSnackbar(context, rootLayout, getString(R.string.connection_error));
                }
            }
        }
    }

    private class RestoreTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... uri) {
            return queryOwnedPurchases(uri);
        }

        /**
         * getPurchases is called with a null continuation token, so only the first page of owned
         * items is read.
         */
        protected Integer queryOwnedPurchases(Void... uri) {
            try {
                Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", (String) null);
                // Results map as follows: 0 if the owned list contains the product id, 8 if it
                // does not, 3 when the service answers 3, and -1008 for any other response or a
                // RemoteException.
                int response = ownedItems.getInt("RESPONSE_CODE");

                Log.d(TAG, " response for restore " + String.valueOf(response));
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    for (String sku : ownedSkus) {
                        if (sku.equalsIgnoreCase("com.calnedex.inapp")) {
                            return 0;
                        }
                    }
                    // Ownership is not present
                    return 8;
                } else if (response == 3) {
                    // Billing Unavailable
                    return 3;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return -1008;
        }

        @Override
        protected void onPostExecute(Integer result) {
            showRestoreResult(result);
        }

        /**
         * A result of 0 unlocks the app and shows the restore success message, 8 shows "not
         * purchased yet", and 3 or -1008 fall through to the generic restore error.
         */
        protected void showRestoreResult(Integer result) {
            super.onPostExecute(result);
            restoreOnConnect = false;
            String errorMessage;

            if(result == 0) {
                errorMessage = getString(R.string.restore_success_purchase);
                onPurchaseComplete();
            } else {
                if(result == 4) {
                    errorMessage = getString(R.string.invalid_purchase);
                } else if (result == 8) {
                    errorMessage = getString(R.string.not_purchased_yet);
                } else {
                    errorMessage = getString(R.string.restore_error);
                }
            }
            AppUtils.showSnackbar(context, rootLayout, errorMessage);
        }
    }
}
