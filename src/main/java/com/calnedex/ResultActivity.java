/*
 * Shows the end-of-game screen: a non-scrolling grid built from the game's question logs, three
 * action buttons, a web link, and a click sound scaled to the music volume. onCreate runs
 * initViews, setClickListeners and setupScreen in that order, because listeners need the views and
 * setupScreen reads the game id from the intent. The email button depends on an in-app purchase
 * flag kept in the database. When the flag is set, the button saves a screenshot of the root
 * layout and shares it. Otherwise it binds the billing service and runs PurchaseTask, which hands
 * off to RestoreTask when the buy request returns code 7. Purchase and restore share
 * billingConnection, and the pendingPurchase flag tells onServiceConnected which flow to resume
 * once binding completes.
 */
package com.calnedex;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.calnedex.adapter.ResultAdapter;
import com.calnedex.config.Config;
import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.util.AppUtils;
import com.calnedex.util.ArrayUtils;
import com.calnedex.util.CrashHandler;
import com.calnedex.util.MusicManager;
import com.calnedex.util.NetworkChecker;
import com.calnedex.widget.LayoutImageAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks through onClick and reports back to the caller with setResult, so
 * the caller can tell home from try-again by the go_to_home extra.
 */
public class ResultActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * When true, PurchaseTask only fetches the price and onPostExecute clears the flag without
     * starting a purchase.
     */
    boolean priceOnly;
    /**
     * Set before binding the billing service so that onServiceConnected re-enters startPurchase
     * rather than startRestore, and cleared in PurchaseTask.onPostExecute.
     */
    boolean pendingPurchase;

    Context context;

    AlefDatabaseHelper gameRepository;
    NetworkChecker networkChecker;

    RelativeLayout rootLayout;
    RecyclerView recyclerView;
    ResultAdapter adapter;
    LinearLayout homeButton, tryAgainButton, emailButton;
    ImageView emailIcon;
    TextView webLinkText;

    private SoundPool soundPool;
    private int clickSoundId;
    /**
     * Set only by the SoundPool load callback, so clicks made before the sample is ready play no
     * sound.
     */
    boolean soundLoaded = false;
    float currentVolume;
    float maxVolume;
    boolean soundEnabled;
    /**
     * Current music volume divided by the maximum, used as both channel volumes of the click
     * sound; for example 5 of 15 gives about 0.33.
     */
    public float volumeRatio;
    AudioManager audioManager;

    private static final String LOG_TAG = ResultActivity.class.getSimpleName();

    IInAppBillingService billingService;
    /**
     * Written on the background thread by PurchaseTask; buyResponseCode is then read in
     * onPostExecute to decide whether to restore.
     */
    int priceResponseCode;
    int buyResponseCode;

    /**
     * Set when startRestore has to bind the service first and cleared when RestoreTask reports its
     * result.
     */
    boolean pendingRestore;

    /**
     * Stays 0 if the intent carries no game_id extra, and it selects both the question logs
     * counted here and the rows ResultAdapter shows.
     */
    int gameId = 0;  //to fetch data from the database
    int letterCount = 0;
    float letterTextSize = 0;
    float letterBorderWidth = 0;

    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before the layout is inflated so that failures during view setup also reach
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.activity_result);
        initViews();
        setClickListeners();
        setupScreen();
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.layoutRootView);
        recyclerView = (RecyclerView) findViewById(R.id.rvResult);
        homeButton = (LinearLayout) findViewById(R.id.layoutHome);
        tryAgainButton = (LinearLayout) findViewById(R.id.layoutTryAgain);
        emailButton = (LinearLayout) findViewById(R.id.layoutEmail);
        emailIcon = (ImageView) findViewById(R.id.ivEmail);
        webLinkText = (TextView) findViewById(R.id.tvWebLink);
    }

    private void setClickListeners() {
        homeButton.setOnClickListener(this);
        tryAgainButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        webLinkText.setOnClickListener(this);
    }

    private void setupScreen() {

        context = this;
        gameRepository = new AlefDatabaseHelper(context);
        networkChecker = new NetworkChecker(context);

        // The image is loaded through Universal Image Loader with memory and disk caching; the
        // zero resource ids mean no placeholder is shown while loading, for an empty URI or on
        // failure.
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(0)
                .showImageForEmptyUri(0)
                .showImageOnFail(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage("drawable://" + R.drawable.background_result, new LayoutImageAware(rootLayout), displayOptions);

        //music
        if(gameRepository.isMusicOn())
            MusicManager.play(context, 2);
        // Cached here for onClick and refreshed in onResume, so a change made on another screen
        // takes effect when this one returns.
        soundEnabled=gameRepository.isMusicOn();
        // Makes the hardware volume keys target the music stream, which both MusicManager and the
        // click SoundPool use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the sound
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        // Loading is asynchronous, so the returned id is only playable after the listener above
        // sets soundLoaded.
        clickSoundId = soundPool.load(this, R.raw.music_button_press, 1);

        // Getting the user sound settings
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Float division gives the 0 to 1 ratio that SoundPool.play expects; onKeyDown recomputes
        // it after every volume change.
        volumeRatio = currentVolume / maxVolume;

        if (getIntent() != null) {

            if (getIntent().hasExtra("game_id")) {
                gameId = getIntent().getIntExtra("game_id", 0);
            }

        }

        // Setting the layout manager to the recycler view - finding the appropriate grid layout
        letterCount = gameRepository.getQuestionLogs(gameId).size();
        // The grid is picked from the log count because ResultLayoutManager cannot scroll, so
        // every cell must fit on screen. For example, 10 logs give 6 columns with large text and
        // thick borders, 20 give 8 columns with medium sizes, and anything over 24 keeps 8 columns
        // but uses small text and thin borders.
        if (letterCount <= 6) {
            recyclerView.setLayoutManager(new ResultLayoutManager(context, 3));
            letterTextSize = getResources().getDimension(R.dimen.result_letter_text_size_large);
            letterBorderWidth = context.getResources()
                    .getDimension(R.dimen.result_letter_text_border_thick);
        } else if (letterCount <= 8) {
            recyclerView.setLayoutManager(new ResultLayoutManager(context, 4));
            letterTextSize = getResources().getDimension(R.dimen.result_letter_text_size_large);
            letterBorderWidth = context.getResources()
                    .getDimension(R.dimen.result_letter_text_border_thick);
        } else if (letterCount <= 12) {
            recyclerView.setLayoutManager(new ResultLayoutManager(context, 6));
            letterTextSize = getResources().getDimension(R.dimen.result_letter_text_size_large);
            letterBorderWidth = context.getResources()
                    .getDimension(R.dimen.result_letter_text_border_thick);
        } else if (letterCount <= 18) {
            recyclerView.setLayoutManager(new ResultLayoutManager(context, 6));
            letterTextSize = getResources().getDimension(R.dimen.result_letter_text_size_medium);
            letterBorderWidth = context.getResources()
                    .getDimension(R.dimen.result_letter_text_border_medium);
        } else if (letterCount <= 24) {
            recyclerView.setLayoutManager(new ResultLayoutManager(context, 8));
            letterTextSize = getResources().getDimension(R.dimen.result_letter_text_size_medium);

            letterBorderWidth = context.getResources()
                    .getDimension(R.dimen.result_letter_text_border_medium);
        } else {
            recyclerView.setLayoutManager(new ResultLayoutManager(context, 8));
            letterTextSize = getResources().getDimension(R.dimen.result_letter_text_size_small);

            letterBorderWidth = context.getResources()
                    .getDimension(R.dimen.result_letter_text_border_thin);
        }
        // Item count changes do not resize the list, which here is fixed for the screen's
        // lifetime.
        recyclerView.setHasFixedSize(true);

        // Setting the adapter
        adapter = new ResultAdapter(context, gameId,
                letterTextSize, letterBorderWidth);
        recyclerView.setAdapter(adapter);

        //margin between the 3 buttons
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) homeButton.getLayoutParams();
        // The extra left margin on the home button applies only on screens without an on-screen
        // navigation bar and at xhdpi density or higher; every other screen gets zero margins.
        if (!AppUtils.hasOnScreenNavigationBar(context) && getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH)
            layoutParams.setMargins((int) getResources().getDimension(R.dimen.result_icons_padding), 0, 0, 0);
        else
            layoutParams.setMargins(0, 0, 0, 0);
        homeButton.setLayoutParams(layoutParams);

        // The email icon and the try-again margins depend on the purchase state. With padding p on
        // a large screen, purchased gives 1.5p on both sides and unpurchased gives 1.5p left and
        // 0.75p right; on other screens it is p and p, or p and 0.25p.
        if (gameRepository.isInAppPurchased()) {
            emailIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_result_email));

            LinearLayout.LayoutParams tryAgainParams = (LinearLayout.LayoutParams) tryAgainButton.getLayoutParams();
            if (!AppUtils.hasOnScreenNavigationBar(context) && getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                tryAgainParams.setMargins((int) (getResources().getDimension(R.dimen.result_icons_padding) * 1.5), 0,
                        (int) (getResources().getDimension(R.dimen.result_icons_padding) * 1.5), 0);
            else
                tryAgainParams.setMargins((int) getResources().getDimension(R.dimen.result_icons_padding), 0,
                        (int) getResources().getDimension(R.dimen.result_icons_padding), 0);
            tryAgainButton.setLayoutParams(tryAgainParams);

        } else {
            emailIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_result_email_locked));

            LinearLayout.LayoutParams tryAgainParams = (LinearLayout.LayoutParams) tryAgainButton.getLayoutParams();
            if (!AppUtils.hasOnScreenNavigationBar(context) && getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                tryAgainParams.setMargins((int) (getResources().getDimension(R.dimen.result_icons_padding) * 1.5), 0,
                        (int) (getResources().getDimension(R.dimen.result_icons_padding) * 0.75), 0);
            else
                tryAgainParams.setMargins((int) getResources().getDimension(R.dimen.result_icons_padding), 0,
                        (int) (getResources().getDimension(R.dimen.result_icons_padding) * .25), 0);
            tryAgainButton.setLayoutParams(tryAgainParams);
        }

        //span color in text view
        SpannableString text = new SpannableString(getString(R.string.web_link));
        ForegroundColorSpan linkColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.result_span_web_link_color));
        text.setSpan(linkColorSpan, text.toString().indexOf("with"),
                text.toString().indexOf("with") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        webLinkText.setText(text);
    }

    // The onclick listener for the clickable views
    @Override
    public void onClick(View view) {

        // Plays once, without looping, at normal rate, scaled by volumeRatio on both channels, and
        // is skipped until loading finishes or when music is off.
        if (soundEnabled && soundLoaded)
            soundPool.play(clickSoundId, volumeRatio, volumeRatio, 1, 0, 1f);

        switch (view.getId()) {
            case R.id.layoutHome:
                // The caller is expected to go to the home screen when it sees go_to_home, while
                // try-again returns RESULT_OK without the extra.
                Intent intent = new Intent();
                intent.putExtra("go_to_home", true);
                setResult(RESULT_OK, intent);
                finish();
                break;

            case R.id.layoutTryAgain:
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.layoutEmail:
                // Sharing writes a file to external storage, so the write permission is checked
                // first; without the purchase, the button starts billing instead.
                if(gameRepository.isInAppPurchased()){
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                } else {
                    // storage permission has been granted
                    shareResult();
                }
                }else {
                    startPurchase();
                }

                break;

            case R.id.tvWebLink:
                // The browser is only launched when a network is present, and a failure to start
                // the activity is logged instead of crashing the screen.
                if(networkChecker.isNetworkConnected()){
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("http://www.letters-game.example")));
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    AppUtils.showSnackbar(context, rootLayout,
                            getString(R.string.network_error));
                }

                break;
        }

    }

    /**
     * Captures the root layout's drawing cache as a full-quality JPEG, writes it to a folder named
     * after the app on external storage and attaches it to an ACTION_SEND chooser. The share text
     * with the store link is added in finally, so the chooser still opens with text only when
     * capture or writing fails.
     */
    private void shareResult(){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        try {
            sharingIntent.setType("image/jpeg");
            // Clears the share target from the task when the task is reset, so returning to the
            // app lands back on this screen.
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            rootLayout.setDrawingCacheEnabled(true);
            Bitmap bitmap = rootLayout.getDrawingCache();
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bstream);
            String path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) ;
            File file = new File(path);
            // mkdir's result is ignored; if the folder still does not exist, opening the stream
            // throws and the share proceeds without an image.
            file.mkdir();
            // A fixed file name means each share overwrites the previous screenshot.
            File imgFile = new File(file, "ALEF_Result.jpg");
            FileOutputStream fos = new FileOutputStream(imgFile);
            fos.write(bstream.toByteArray());
            fos.close();
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgFile));
        }catch (Exception x){
            x.printStackTrace();
            Log.d("Error:", "E:"+ x.toString());
        } finally {
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_result_message, "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_result)));
        }
    }


    // Consumes the volume keys, raises or lowers the music stream and refreshes the stored
    // volume ratio used for the click sound
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Adjusts the music stream one step and shows the system volume panel, then recomputes
            // the ratio so the next click sound follows the new level; returning true consumes the
            // key.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeRatio = currentVolume / maxVolume;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A grid whose vertical scrolling is turned off, which is why setupScreen sizes columns and
     * text to fit all cells at once.
     */
    class ResultLayoutManager extends GridLayoutManager {

        public ResultLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        soundEnabled=gameRepository.isMusicOn();
    }

    @Override
    protected void onDestroy() {
        // Frees the sound pool and unbinds billing only if the service connected; billingService
        // is null both before connecting and after a disconnect.
        soundPool.release();
        if (billingService != null)
            unbindService(billingConnection);
        // Releases the view tree before the explicit garbage collection requests that follow.
        AppUtils.releaseViewTree(findViewById(R.id.layoutRootView));
        System.gc();
        System.runFinalization();
        System.gc();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    /**
     * Shows an indefinite Snackbar explaining the need when the system says a rationale is due,
     * and requests only after OK is tapped; otherwise it requests straight away. Both paths use
     * request code 21, which onRequestPermissionsResult matches.
     */
    private void requestStoragePermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar snackbar = Snackbar.make(rootLayout,
                    getString(R.string.permission_storage_rationale), Snackbar.LENGTH_INDEFINITE);

            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_color));

            snackbar.setActionTextColor(getResources()
                    .getColor(R.color.white));

            snackbar.setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(ResultActivity.this, Config.permissions,
                            21);

                }
            });

            snackbar.show();

        } else {

            ActivityCompat.requestPermissions(this, Config.permissions,
                    21);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 21) {

            // PERMISSION_GRANTED is 0, so an all-zero result array means every requested
            // permission was granted and sharing can continue.
            if (ArrayUtils.isAllZero(grantResults)) {
                shareResult();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * On first use the service is not bound yet, so it sets pendingPurchase and binds;
     * onServiceConnected then calls this method again with billingService set, and that second
     * call checks the network and runs PurchaseTask.
     */
    public void startPurchase() {
        if (billingService == null) {
            pendingPurchase = true;
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        } else {

            // check for network availability
            if (networkChecker.isNetworkConnected()) {

                new PurchaseTask().execute((Void) null);
            } else {

                AppUtils.showSnackbar(context, rootLayout,
                        getString(R.string.network_error));
            }
        }




    }
    /**
     * Works like startPurchase: if the service is not bound it binds first, and onServiceConnected
     * runs it again once pendingPurchase is false, then RestoreTask runs if the network is up.
     */
    public void startRestore()  {

        if (billingService == null) {
            pendingRestore = true;

            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        } else {

            // check for network availability
            if (networkChecker.isNetworkConnected()) {


                new RestoreTask().execute((Void) null);
            } else {


                AppUtils.showSnackbar(context, rootLayout,
                        getString(R.string.network_error));
            }
        }

    }



    /**
     * Shared by purchase and restore, and the same binding is kept until onDestroy unbinds it.
     */
    ServiceConnection billingConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // Any connection made while pendingPurchase is false resumes the restore flow.
            if (pendingPurchase) {
                startPurchase();
            } else {
                startRestore();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 121 is the request code PurchaseTask passes to startIntentSenderForResult, so only that
        // purchase flow's successful result is handled here.
        if (requestCode == 121 && resultCode == RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                JSONObject jo = new JSONObject(purchaseData);

                // The purchase JSON's productId is compared case-insensitively against the single
                // product id; if it differs, the success steps are skipped, and malformed JSON is
                // only logged.
                if(jo.getString("productId").equalsIgnoreCase("com.calnedex.inapp")){
                    onPurchaseSuccess();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the purchased flag, unlocks the email icon and applies the same purchased try-again
     * margins setupScreen uses, so the screen looks as it would on a fresh launch.
     */
    void onPurchaseSuccess() {


        gameRepository.setInAppPurchased();
        AppUtils.showSnackbar(context, rootLayout,
                getString(R.string.success_purchase));
        emailIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_result_email));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tryAgainButton.getLayoutParams();
        if (!AppUtils.hasOnScreenNavigationBar(context) && getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH)
            layoutParams.setMargins((int) (getResources().getDimension(R.dimen.result_icons_padding) * 1.5), 0,
                    (int) (getResources().getDimension(R.dimen.result_icons_padding) * 1.5), 0);
        else
            layoutParams.setMargins((int) getResources().getDimension(R.dimen.result_icons_padding), 0,
                    (int) getResources().getDimension(R.dimen.result_icons_padding), 0);
        tryAgainButton.setLayoutParams(layoutParams);



    }
    /**
     * Runs the billing queries off the main thread and returns either the price string, the
     * buy-intent Bundle, or null on any failure.
     */
    private class PurchaseTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            return queryPurchaseDetails(params);
        }

        protected Object queryPurchaseDetails(Void... params) {

            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add("com.calnedex.inapp");
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            try {
                // Uses billing API version 3 and reads only the first DETAILS_LIST entry; an empty
                // list throws inside the try, and the task returns null, which later shows
                // connection_error.
                Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

                priceResponseCode = skuDetails.getInt("RESPONSE_CODE");
                ArrayList<String> js = skuDetails.getStringArrayList("DETAILS_LIST");
                JSONObject jo = new JSONObject(js.get(0));

                String price = jo.getString("price");
                if (priceOnly) {
                    return price;
                }
                // A buy intent is requested only when the details call returned 0, and only a buy
                // response of 0 returns the Bundle.
                if (skuDetails.getInt("RESPONSE_CODE") == 0) {

                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                            "com.calnedex.inapp", "inapp", Config.payload);
                    int buyResponseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                    // The local copy decides the return value here, while the field copy lets
                    // onPostExecute see code 7 even though null is returned.
                    ResultActivity.this.buyResponseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                    if (buyResponseCode == 0) {
                        return buyIntentBundle;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            pendingPurchase = false;

            if (priceOnly) {
                priceOnly = false;

            } else {

                String priceFinalResponseCode = String.valueOf(priceResponseCode);
                String buyFinaleResponseCode = String.valueOf(buyResponseCode);

                // Code 7 sends the flow to RestoreTask; any other code with a null result shows
                // connection_error.
                if (buyResponseCode == 7) {   //item already owned response code
                    startRestore();
                } else if (result != null) {
                    Bundle buyIntentBundle = (Bundle) result;

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    try {

                        // Launches the billing UI with request code 121, which onActivityResult
                        // matches to confirm the purchase.
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 121, new Intent(),
                                Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                } else {
                    AppUtils.showSnackbar(context, rootLayout,
                            getString(R.string.connection_error));
                }
            }
        }
    }
    /**
     * Queries owned purchases in the background and converts the outcome to a code that
     * showRestoreResult maps to a message.
     */
    private class RestoreTask extends AsyncTask<Void, Void, Integer> {

        private RestoreTask() {
        }

        protected Integer queryOwnedPurchases(Void... params) {


            try {

                Bundle ownedItems = billingService.getPurchases(
                        3, getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                Log.d(LOG_TAG, " response for restore " + String.valueOf(response));


                // On response 0 it scans the owned list for the product id. A match returns 0,
                // while an empty list or no match returns 8.
                if (response == 0) {

                    ArrayList<String> itemIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    Iterator iterator = itemIds.iterator();


                    String itemId;
                    do {
                        if (!iterator.hasNext()) {
                            return 8;
                        }

                        itemId = (String) iterator.next();
                    } while (!itemId.equalsIgnoreCase("com.calnedex.inapp"));

                    return 0;
                }

                // Response 3 and any other non-zero response, including a RemoteException, fall
                // through to codes that show restore_error.
                if (response == 3) {
                    return 3;
                }


            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return -1008;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return queryOwnedPurchases(voids);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showRestoreResult(result);
        }

        /**
         * Clears pendingRestore and calls onPurchaseSuccess only for 0. Code 4 shows
         * invalid_purchase, 8 shows not_purchased_yet, and everything else shows restore_error.
         */
        protected void showRestoreResult(Integer restoreResponseCode) {
            super.onPostExecute(restoreResponseCode);
            pendingRestore = false;

            String message;
            if (restoreResponseCode == 0) {
                message = getString(R.string.restore_success_purchase);
                onPurchaseSuccess();

            } else if (restoreResponseCode == 4) {
                message = getString(R.string.invalid_purchase);
            } else if (restoreResponseCode == 8) {
                message = getString(R.string.not_purchased_yet);
            } else {
                message = getString(R.string.restore_error);
            }
            AppUtils.showSnackbar(context, rootLayout, message);

        }
    }
}
