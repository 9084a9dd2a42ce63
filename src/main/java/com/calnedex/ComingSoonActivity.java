/*
 * Shows a promotional screen with a tinted web-link line, a tappable contact-email line, and
 * buttons that go back, open a website or a Facebook page, or buy the full app through the Play
 * in-app billing service. onCreate finds the views, then builds the content (settings store,
 * background image, click sound, volume ratio, text spans), then wires the listeners. Every tap
 * plays the click sound when it is enabled and loaded. Purchase and restore both bind the billing
 * service on first use and resume in the connection callback. Their work then runs in AsyncTasks
 * whose results land on the main thread, and a completed buy returns through onActivityResult.
 * Success is saved in the settings store and hides the full-app button, which onResume also keeps
 * in step with the stored flag.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnedex.config.Config;
import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.util.AppUtils;
import com.calnedex.util.CrashHandler;
import com.calnedex.util.NetworkChecker;
import com.calnedex.widget.LayoutImageAware;
import com.android.vending.billing.IInAppBillingService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ComingSoonActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used only as the tag for the restore response log line.
     */
    private static final String logTag = ComingSoonActivity.class.getSimpleName();

    RelativeLayout rootLayout;
    ImageView backButton;
    TextView webLinkText;
    TextView contactLinkText;
    ImageView fullAppButton;
    ImageView websiteButton;
    ImageView facebookButton;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;
    Context context;
    AlefDatabaseHelper settingsStore;
    NetworkChecker networkChecker;

    AudioManager audioManager;
    float currentVolume;
    float maxVolume;
    /**
     * Ratio of the music stream's current volume to its maximum, passed as both left and right
     * volume to SoundPool.play so the click follows the device volume; it is refreshed on every
     * volume key press.
     */
    public float volumeRatio;
    boolean soundEnabled;
    /**
     * Flips to true on the first load-complete callback, so taps before the sample finishes
     * loading stay silent.
     */
    boolean soundLoaded = false;
    private SoundPool soundPool;
    private int clickSoundId;
    /*in app purchase vars*/
    IInAppBillingService billingService;
    /**
     * Both codes are written by PurchaseTask on its background thread and read in its
     * onPostExecute; restoreResponseCode holds the getBuyIntent response, not a restore result.
     */
    int purchaseResponseCode;
    int restoreResponseCode;
    /**
     * isPurchasing is set before binding so onServiceConnected knows to resume a purchase rather
     * than a restore; when isPriceQuery is true, PurchaseTask returns only the price string and
     * onPostExecute takes no action.
     */
    boolean isPurchasing;
    boolean isRestoring;
    boolean isPriceQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Installs the crash handler process-wide each time this activity is created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.activity_coming_soon);

        // Order matters: setupContent styles views found by initViews, and the listeners need
        // those views in place.
        initViews();
        setupContent();
        setClickListeners();

    }

    private void initViews() {

        rootLayout = (RelativeLayout)findViewById(R.id.layoutRootView);
        backButton = (ImageView) findViewById(R.id.ivBack);
        webLinkText = (TextView)findViewById(R.id.tvWebLink);
        contactLinkText = (TextView)findViewById(R.id.tvContactLink);
        fullAppButton = (ImageView)findViewById(R.id.ivFullApp);
        websiteButton = (ImageView)findViewById(R.id.ivWebsite);
        facebookButton = (ImageView)findViewById(R.id.ivFacebook);

    }

    private void setupContent(){

        // context is assigned only here, so every snackbar call depends on setupContent having
        // run.
        context = this;
        settingsStore = new AlefDatabaseHelper(context);
        networkChecker = new NetworkChecker(context);

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(0)
                .showImageForEmptyUri(0)
                .showImageOnFail(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        imageLoader = ImageLoader.getInstance();
        // Loads the background drawable onto the root layout through the shared ImageLoader, which
        // must already be initialised by the application class, with memory and disk caching from
        // displayOptions.
        imageLoader.displayImage("drawable://" + R.drawable.background, new LayoutImageAware(rootLayout), displayOptions);

        soundEnabled = settingsStore.isMusicOn();

        // Makes the hardware volume keys control the music stream, the same stream the SoundPool
        // plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Allows up to 10 click sounds to overlap on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,int status) {
                soundLoaded = true;
            }
        });
        // Loading is asynchronous: the id is returned at once, but it can be played only after the
        // load-complete callback sets soundLoaded.
        clickSoundId = soundPool.load(this, R.raw.music_button_press,1);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Both values are floats, so the division is not truncated; for example, a volume of 5 out
        // of 15 gives a ratio of about 0.33.
        volumeRatio = currentVolume / maxVolume;

        SpannableString webLinkSpan = new SpannableString(getString(R.string.web_link));
        // Colours the four characters of the first "with" in the string; the resource must contain
        // "with", or indexOf returns -1 and setSpan rejects the negative start.
        webLinkSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.coming_soon_web_link_color)), webLinkSpan.toString().indexOf("with"), webLinkSpan.toString().indexOf("with") + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        webLinkText.setText(webLinkSpan);

        SpannableString s=new SpannableString(getString(R.string.contact_link_message));
        // Tapping the span plays the click sound and opens a chooser of email apps, using
        // ACTION_SENDTO with a mailto address taken from the contact_link string.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if(soundEnabled&&soundLoaded)
                    soundPool.play(clickSoundId, volumeRatio, volumeRatio, 1, 0, 1f);
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.contact_link), null));
                startActivity(Intent.createChooser(intent, "Send Email"));
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(getResources().getColor(R.color.coming_soon_text_color));
                paint.setUnderlineText(false);
            }
        };
        // The clickable range runs from the first "info" to the end of the message, so that
        // substring must be present.
        s.setSpan(clickableSpan, s.toString().indexOf("info"), s.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contactLinkText.setText(s);
        contactLinkText.setHighlightColor(getResources().getColor(android.R.color.transparent));
        // LinkMovementMethod is what routes touches to the ClickableSpan; the transparent
        // highlight removes the press flash.
        contactLinkText.setMovementMethod(new LinkMovementMethod());
    }

    private void setClickListeners() {

        backButton.setOnClickListener(this);
        // contactLinkText is not registered here because its span handles its own taps; the web
        // link text shares the website button's branch.
        webLinkText.setOnClickListener(this);
        fullAppButton.setOnClickListener(this);
        websiteButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // The sound is played before the switch, so every button, including the full-app button,
        // clicks.
        if(soundEnabled&&soundLoaded)
            soundPool.play(clickSoundId, volumeRatio, volumeRatio, 1, 0, 1f);

        switch (v.getId()) {

            case R.id.ivBack:

                // The 100 ms delay gives the click sound time to start before the activity goes
                // back.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                }, 100);
                break;

            case R.id.tvWebLink:
            case R.id.ivWebsite:

                // The network is checked first; any exception from starting the browser, such as
                // no app being able to handle the intent, is only printed.
                if (networkChecker.isNetworkConnected()){

                    try {

                        Intent activityIntent=new Intent(Intent.ACTION_VIEW);
                        activityIntent.setData(Uri.parse("http://www.kids-learning.example"));
                        startActivity(activityIntent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else AppUtils.showSnackbar(context, rootLayout, getString(R.string.network_error));

                break;

            case R.id.ivFullApp:

                startPurchase();
                break;

            case R.id.ivFacebook:

                if (networkChecker.isNetworkConnected()){

                    try {

                        Intent facebookIntent;
                        // Opens the page in the Facebook app through its own URI scheme when that
                        // package is installed, otherwise in a browser; a launch failure shows the
                        // generic error snackbar.
                        if(AppUtils.isPackageInstalled(context, "com.facebook.katana")) {

                            facebookIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("fb://page/100000000000001"));
                            startActivity(facebookIntent);

                        } else {

                            facebookIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/100000000000001"));
                            startActivity(facebookIntent);
                        }

                    } catch (Exception e) {

                        AppUtils.showSnackbar(context,rootLayout,getString(R.string.error_occurred));
                    }

                } else AppUtils.showSnackbar(context, rootLayout, getString(R.string.network_error));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;
        // On either volume key, the ratio is re-read from the music stream and the key is reported
        // as consumed without calling super.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeRatio = currentVolume / maxVolume;
            result = true;

        } else result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(settingsStore!=null) {

            // Re-reads the sound setting and the purchase flag each time the activity returns to
            // the foreground, so changes made on other screens take effect.
            soundEnabled = settingsStore.isMusicOn();

            if(settingsStore.isInAppPurchased())
                fullAppButton.setVisibility(View.GONE);
            else fullAppButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        soundPool.release();
        // Unbinds only while a service interface is held; billingService is cleared when the
        // connection drops.
        if (billingService != null)
            unbindService(billingConnection);

        AppUtils.releaseViewTree(findViewById(R.id.layoutRootView));

        System.gc();
        System.runFinalization();
        System.gc();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    /**
     * On connect, wraps the binder and resumes whichever operation triggered the bind: a purchase
     * if isPurchasing is set, otherwise a restore.
     */
    ServiceConnection billingConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService=null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService=IInAppBillingService.Stub.asInterface(service);

            if(isPurchasing) startPurchase();
            else startRestore();
        }
    };

    /**
     * The first call only binds and returns; the connection callback calls this method again, and
     * with billingService now set it launches PurchaseTask when the network is up.
     */
    public void startPurchase() {

        if(billingService==null) {

            isPurchasing = true;
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Binding needs an explicit package, because Android rejects binding to a service
            // through an implicit intent.
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        } else {

            if (networkChecker.isNetworkConnected())
                new PurchaseTask().execute((Void) null);
            else AppUtils.showSnackbar(context, rootLayout, getString(R.string.network_error));
        }
    }

    /**
     * Follows the same bind-then-re-enter pattern as startPurchase, running RestoreTask once the
     * service is connected.
     */
    public void startRestore() {

        if(billingService==null) {

            isRestoring = true;
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        } else {

            if (networkChecker.isNetworkConnected())
                new RestoreTask().execute((Void) null);
            else AppUtils.showSnackbar(context, rootLayout, getString(R.string.network_error));
        }
    }

    /**
     * Saves the purchase, hides the buy button and confirms it to the user; its callers,
     * onActivityResult and onPostExecute, both run on the main thread.
     */
    void onPurchaseSuccess() {

        settingsStore.setInAppPurchased();
        fullAppButton.setVisibility(View.GONE);
        AppUtils.showSnackbar(context,rootLayout,getString(R.string.success_purchase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 121 is the request code passed to startIntentSenderForResult in PurchaseTask; only an OK
        // result whose productId matches, ignoring case, counts as a purchase.
        if (requestCode == 121 && resultCode == RESULT_OK) {

            String purchaseData=data.getStringExtra("INAPP_PURCHASE_DATA");

            try {

                JSONObject object = new JSONObject(purchaseData);
                String productId = object.getString("productId");
                if (productId.equalsIgnoreCase("com.calnedex.inapp")) {

                    onPurchaseSuccess();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queries the items owned in the store on a background thread, using API version 3 and a null
     * continuation token, so only the first page is read.
     */
    private class RestoreTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            int response;
            try {

                Bundle result=billingService.getPurchases(3, getPackageName(), "inapp", null);
                response=result.getInt("RESPONSE_CODE");
                Log.d(logTag," response for restore "+String.valueOf(response));
                // Returns 0 when the product is in the owned list, 8 when the query succeeded but
                // the product is missing, 3 as passed through, and -1008 for any other code or a
                // RemoteException.
                if(response==0){

                    ArrayList<String> itemList=result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    for (String sku : itemList) {
                        if (sku.equalsIgnoreCase("com.calnedex.inapp"))
                            return 0;
                    }
                    return 8;
                } else if (response==3) return 3;

            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return -1008;
        }

        @Override
        protected void onPostExecute(Integer response) {
            super.onPostExecute(response);

            handleRestoreResult(response);
        }

        /**
         * Maps the code to a message: 0 reports success and records the purchase, 8 and 4 have
         * their own messages, and anything else, including -1008, shows the generic restore error.
         */
        protected void handleRestoreResult(Integer response) {

            isRestoring = false;
            String toastMessage;
            if (response == 0) {
                toastMessage = getString(R.string.restore_success_purchase);
                onPurchaseSuccess();
            } else {
                if (response == 4) toastMessage = getString(R.string.invalid_purchase);
                else if (response == 8) toastMessage = getString(R.string.not_purchased_yet);
                else toastMessage = getString(R.string.restore_error);
            }
            AppUtils.showSnackbar(context, rootLayout, toastMessage);
        }
    }


    private class PurchaseTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            return queryPurchaseDetails(params);
        }

        /**
         * Returns the price string for a price query, the buy-intent Bundle when both store calls
         * return 0, and null otherwise.
         */
        protected Object queryPurchaseDetails(Void... params) {

            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add("com.calnedex.inapp");
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            try {
                Bundle result = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                purchaseResponseCode = result.getInt("RESPONSE_CODE");
                ArrayList<String> detailsList = result.getStringArrayList("DETAILS_LIST");

                // Only the first details entry is read, before the response code is checked; any
                // exception here, whether a JSON error, an empty list or a remote failure, is
                // caught and leads to the null result.
                JSONObject object = new JSONObject(detailsList.get(0));
                String price = object.getString("price");
                if (isPriceQuery) return price;


                Bundle transactionBundle;
                if (result.getInt("RESPONSE_CODE") == 0) {
                    // Config.payload is sent as the developer payload with the buy request.
                    transactionBundle = billingService.getBuyIntent(3, getPackageName(), "com.calnedex.inapp", "inapp", Config.payload);
                    int responseCode = transactionBundle.getInt("RESPONSE_CODE");
                    restoreResponseCode = transactionBundle.getInt("RESPONSE_CODE");
                    if (responseCode == 0)
                        return transactionBundle;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object bundleObj) {
            super.onPostExecute(bundleObj);

            isPurchasing = false;
            if (isPriceQuery) isPriceQuery = false;
                /*no further action when query is performed*/
            else {
                /*start purchase on the final call as its next*/
                Bundle buyIntentBundle;

                String purcahseCode = String.valueOf(purchaseResponseCode);
                String restoreCode = String.valueOf(restoreResponseCode);

                // A getBuyIntent code of 7 sends the flow to startRestore; the service is already
                // bound at that point, so RestoreTask runs directly.
                if (restoreResponseCode == 7) {
                    // restore the purchase instead
                    startRestore();
                } else {

                    if (bundleObj == null)/*verification of response code fail*/
                        AppUtils.showSnackbar(context, rootLayout, getString(R.string.connection_error));
                    else {

                        buyIntentBundle = (Bundle)bundleObj;
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        try {
                            // Launches the store's purchase screen; its result arrives in
                            // onActivityResult under request code 121.
                            startIntentSenderForResult(pendingIntent.getIntentSender(), 121, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }
}
