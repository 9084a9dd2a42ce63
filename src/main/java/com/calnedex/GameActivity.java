/*
 * Runs the letter-matching game screen. It moves between a letter-selection prompt, a game-type
 * menu, a purchase prompt and the question board by switching view visibility, and it drives the
 * timed, untimed and test game flows. Every button and answer choice reports to one onClick, which
 * dispatches by view id; an answer is judged by comparing its view id with correctViewId, which
 * loadNextQuestion sets when it fills the four choice slots from AlefDatabaseHelper. A timed round
 * runs from the count down runnable to resetGame, then loadNextQuestion, then a CountDownTimer
 * whose finish opens AwardActivity; a test logs every answer and ends in ResultActivity. The
 * shared fields gameType, running, countingDown and soundEnabled decide sounds, clickability and
 * music across the lifecycle callbacks, while in-app billing binds its service lazily and runs
 * purchase or restore on AsyncTasks.
 */
package com.calnedex;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.content.IntentCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.calnedex.config.Config;
import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.model.AnswerRecord;
import com.calnedex.model.LetterOption;
import com.calnedex.util.AppUtils;
import com.calnedex.util.CrashHandler;
import com.calnedex.util.GameIdStore;
import com.calnedex.util.MusicManager;
import com.calnedex.util.NetworkChecker;
import com.calnedex.widget.LayoutImageAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so setClickListeners passes this for every control and
 * onClick tells them apart by view id.
 */
public class GameActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Log tag built from the class's simple name; the restore task's debug output uses it.
     */
    private static final String TAG = GameActivity.class.getSimpleName();

    // Wrapper view for images like board, character etc
    RelativeLayout layoutRootView, layoutCountDown;
    // View holders for images
    ImageView ivHome, ivSetting, ivGameMode, ivPlayPause, ivTime, ivCharacter, ivBoardRack, ivCountDown;
    // View holder to hold time text
    TextView tvTime;
    // Views holders for group of views, layouts used to handle visibilities
    RelativeLayout layoutQuestion;
    /**
     * Each prompt screen re-weights layoutImages and layoutTexts (7 and 0 on letter selection, 4
     * and 3 on the game-type menu, 4 and 1.5 on the purchase prompt), while the option rows here
     * are shown or hidden per screen.
     */
    LinearLayout layoutAnswers, layoutImages, layoutTexts, layoutPurchase, layoutTimedGame, layoutNoTimeGame, layoutTest, layoutLetters;
    /**
     * Container for the character, bubble and message; hideAllViews hides it and each prompt
     * screen shows it again.
     */
    RelativeLayout layoutInstruction;
    /**
     * Text rows paired with the option buttons above; hideAllViews leaves them alone, so each
     * prompt screen sets their visibility together with the matching button row.
     */
    LinearLayout layoutPurchaseText, layoutTimedGameText, layoutNoTimeGameText, layoutTestText;
    // For showing character and text in pager item
    TextView tvInstructionMessage, tvInstructionBubble;
    // For showing images on game screen
    ImageView ivPurchase, ivTimedGame, ivNoTimeGame, ivTest, ivLetters;
    // For showing texts on game screen
    TextView tvPurchase, tvTimedGame, tvNoTimeGame, tvTest, tvLetters;
    // Prefix of count down number image name
    private final String countDownPrefix = "ic_count_down_";
    // To changes character image with delay
    Handler characterHandler;
    /**
     * Pending task that restores the default game character; showCharacterImage replaces it on
     * every answer, and showPurchasePrompt cancels it so it can't overwrite the instruction
     * character.
     */
    Runnable resetCharacterRunnable;
    // Handle count down before the game starts and after the game finished
    Handler handler = new Handler();
    /**
     * Self-reposting step of the pre-game count down, built in initGame; it is posted on handler
     * and removed from it wherever a count down is abandoned.
     */
    Runnable countDownRunnable;
    /**
     * Steps left in the count down: every entry point sets it to 4, the runnable shows 4 down to 1
     * a second apart, then the go image at 0, and starts the game once it reaches -1.
     */
    int countDownTicks;
    /**
     * Drawable name for the current count down step, made of countDownPrefix plus the tick number
     * or go, for example ic_count_down_3, and resolved with getIdentifier.
     */
    String countDownImageName;
    // Time left when timer is paused
    int timeLeftMs = 60000;
    // Whether currently in a count down
    boolean countingDown = false;
    // Whether current game screen is 'Timed Game'/'No Timed Game'/'Test'
    String gameType = "game_type_no_time";
    // Whether current game screen shows images
    boolean imageMode = false;
    // Index of the correct answer in a question
    int correctIndex = 0;
    // Id of the current view to check the answer with the correct answer
    int correctViewId = 0;
    // Counter used to count the correct answers in a timed game
    int correctCount;
    // Timer of the timed game
    CountDownTimer gameTimer;
    // When timer is running then we turn on the background music
    boolean running = false;
    // Random for random selection of the character image and correct answer
    Random random = new Random();
    // Drawable names of characters
    String rightCharacterImages[] = new String[]{"ic_character_right_1", "ic_character_right_2"};
    /**
     * Chosen with random.nextInt(2), so only the first two entries of each array can ever be
     * shown; the names are resolved to drawables at runtime.
     */
    String wrongCharacterImages[] = new String[]{"ic_character_wrong_2", "ic_character_wrong_1"};
    // Height of a letter, used to adjust letter position
    int letterHeight = 0;
    // For checking the bounds of the drawn text
    Rect textBounds;
    // Controls for letter selection
    ImageView choiceImages[] = new ImageView[4];
    /**
     * Drawable ids for letter-mode choices: slot 0 holds the correct answer's image and slots 1 to
     * 3 the wrong options, whatever screen position each one lands in.
     */
    int choiceResIds[] = new int[4];
    /**
     * Letter choices shown in image mode; as with choiceImages, onClick compares their view ids
     * against correctViewId.
     */
    TextView choiceLetters[] = new TextView[4];
    /**
     * Question shown as text in letter mode; loadNextQuestion moves its top margin for each letter
     * relative to letterHeight.
     */
    TextView questionLetterView;
    /**
     * Question shown as a picture in image mode; in letter mode it is hidden.
     */
    ImageView questionImageView;
    // Current Letter Option which need to be identified
    LetterOption currentQuestion;
    // Options for current Letter Option except the correct one
    List<LetterOption> options;
    /**
     * Ids of questions already shown in this run, passed to getRandomOption as an exclusion list;
     * resetGame starts it empty and loadNextQuestion empties it again when repeats are allowed.
     * Its size also numbers the answers in test logs.
     */
    List<Integer> askedQuestionIds;
    // Resource id of the question if it is image
    int questionImageResId;
    // Application Context
    Context context;
    // Sound pool for playing quick sounds like button press sounds, correct sounds and wrong answer sounds
    private SoundPool buttonPressSoundPool;
    /**
     * Each sound gets its own SoundPool of up to ten streams; the int next to each pool is the
     * sample id that load returns and play takes back.
     */
    private int buttonPressSoundId;
    private SoundPool correctSoundPool;
    private int correctSoundId;
    private SoundPool wrongSoundPool;
    private int wrongSoundId;
    // Flags for detecting the successful loading of sounds
    boolean buttonSoundLoaded = false;
    /**
     * Each flag is set by its pool's load-complete callback, and every play call checks its flag,
     * so no sound plays before its sample is ready.
     */
    boolean correctSoundLoaded = false;
    boolean wrongSoundLoaded = false;
    // Reference to database
    AlefDatabaseHelper gameStore;
    // Reference to game id generator
    GameIdStore gameCounter;
    // Network checker
    NetworkChecker networkChecker;
    // Instance of in app purchase api
    IInAppBillingService billingService;
    // Store billing response codes
    int detailsResponseCode;
    /**
     * Last buy-intent response code, written by PurchaseTask on the background thread and read in
     * onPostExecute, where 7 switches to a restore.
     */
    int buyResponseCode;
    // Mark wether user wants to know the price or to purchuase
    boolean priceOnly;
    // Set true when users wants a purchase but the service is not available
    boolean pendingPurchase;
    // Set true when users wants a restore but the service is not available
    boolean pendingRestore;
    // ImageLoader instance
    public ImageLoader imageLoader;
    // To keep loading image option
    public DisplayImageOptions displayOptions;
    // To manage volume
    AudioManager audioManager;
    /**
     * volumeLevel is the music stream's current level divided by its maximum, a 0 to 1 value used
     * as both channel volumes when the sound pools play; at 9 of 15 steps it is 0.6. It is
     * computed in initGame and refreshed on volume key presses.
     */
    float currentVolume, maxVolume, volumeLevel;


    /**
     * The order matters: the crash handler goes in first, views must be found before listeners are
     * attached, and initGame needs both because it reads and changes those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exception handler to handle crash
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.activity_game);
        // Get references to view
        initViews();
        // Set click handlers for some views
        setClickListeners();
        // Do initial game setup, set up resources, views and sounds
        initGame();

    }

    /**
     * Stores every view the activity uses in a field. It must run after setContentView, because
     * findViewById searches the inflated activity_game layout, and before any method that
     * dereferences these fields.
     */
    private void initViews() {
        // Root view, it is used to display snack bar for in app purchase messages
        layoutRootView = ((RelativeLayout) findViewById(R.id.layoutRootView));
        // Count down outer layout
        layoutCountDown = ((RelativeLayout) findViewById(R.id.layoutCountDown));
        // Home button
        ivHome = (ImageView) findViewById(R.id.ivHome);
        // Setting button
        ivSetting = (ImageView) findViewById(R.id.ivSetting);
        // Game mode (Image mode and letter mode) button
        ivGameMode = (ImageView) findViewById(R.id.ivGameMode);
        // Play or Pause button
        ivPlayPause = (ImageView) findViewById(R.id.ivPlayPause);
        // Clock button
        ivTime = (ImageView) findViewById(R.id.ivTime);
        // Text under Clock button
        tvTime = (TextView) findViewById(R.id.tvTime);
        // Character image
        ivCharacter = (ImageView) findViewById(R.id.ivCharacter);
        // Board Rack on top of the character
        ivBoardRack = (ImageView) findViewById(R.id.ivBoardRack);
        // View for count down timer
        ivCountDown = (ImageView) findViewById(R.id.ivCountDown);
        // Layout where questions are placed
        layoutQuestion = (RelativeLayout) findViewById(R.id.layoutQuestion);
        // Layout where options are placed
        layoutAnswers = (LinearLayout) findViewById(R.id.layoutAnswers);
        // Character, bubble and board rack view group
        layoutInstruction = (RelativeLayout) findViewById(R.id.layoutInstruction);
        // Layout where letter selection and game type selection will put their images
        layoutImages = (LinearLayout) findViewById(R.id.layoutImages);
        // Layout where texts and buttons for letter selection and game type selection will host
        layoutTexts = (LinearLayout) findViewById(R.id.layoutTexts);
        // Instruction text
        tvInstructionMessage = ((TextView) findViewById(R.id.tvInstructionMessage));
        // Character bubble
        tvInstructionBubble =  ((TextView) findViewById(R.id.tvInstructionBubble));
        // Purchase Button
        layoutPurchase = (LinearLayout) findViewById(R.id.layoutPurchase);
        // Timed Game button
        layoutTimedGame = (LinearLayout) findViewById(R.id.layoutTimedGame);
        // No Time Game button
        layoutNoTimeGame = (LinearLayout) findViewById(R.id.layoutNoTimeGame);
        // Test button
        layoutTest = (LinearLayout) findViewById(R.id.layoutTest);
        // Letter selection button
        layoutLetters = (LinearLayout) findViewById(R.id.layoutLetters);
        // For holding purchase button text
        layoutPurchaseText = (LinearLayout) findViewById(R.id.layoutPurchaseText);
        // For holding timed game text
        layoutTimedGameText = (LinearLayout) findViewById(R.id.layoutTimedGameText);
        // For holding no time game text
        layoutNoTimeGameText = (LinearLayout) findViewById(R.id.layoutNoTimeGameText);
        // For holding test text
        layoutTestText = (LinearLayout) findViewById(R.id.layoutTestText);
        // To show purchase icon
        ivPurchase = (ImageView) findViewById(R.id.ivPurchase);
        // To show timed game icon
        ivTimedGame = (ImageView) findViewById(R.id.ivTimedGame);
        // To show no time game icon
        ivNoTimeGame = (ImageView) findViewById(R.id.ivNoTimeGame);
        // To test game icon
        ivTest = (ImageView) findViewById(R.id.ivTest);
        // To show letter selection icon
        ivLetters = (ImageView) findViewById(R.id.ivLetters);
        // To show purchase text
        tvPurchase = (TextView) findViewById(R.id.tvPurchase);
        // To show timed game text
        tvTimedGame = (TextView) findViewById(R.id.tvTimedGame);
        // To show no timed game text
        tvNoTimeGame = (TextView) findViewById(R.id.tvNoTimeGame);
        // To show test game text
        tvTest = (TextView) findViewById(R.id.tvTest);
        // To show letter selection text
        tvLetters = (TextView) findViewById(R.id.tvLetters);
        // View for displaying question when displaying letters
        questionLetterView = (TextView) findViewById(R.id.tvQueLetter);
        // Views for displaying options when the mode is displaying letters
        choiceImages[0] = (ImageView) findViewById(R.id.ivImage1);
        // The four image choices stay in array order 0 to 3, which matches the slot indexes
        // loadNextQuestion uses for correctIndex.
        choiceImages[1] = (ImageView) findViewById(R.id.ivImage2);
        choiceImages[2] = (ImageView) findViewById(R.id.ivImage3);
        choiceImages[3] = (ImageView) findViewById(R.id.ivImage4);
        // View for displaying question when displaying images
        questionImageView = (ImageView) findViewById(R.id.ivQueImage);
        // Views for displaying options when the mode is displaying images
        choiceLetters[0] = (TextView) findViewById(R.id.tvLetter1);
        // The letter choices used in image mode follow the same 0 to 3 order.
        choiceLetters[1] = (TextView) findViewById(R.id.tvLetter2);
        choiceLetters[2] = (TextView) findViewById(R.id.tvLetter3);
        choiceLetters[3] = (TextView) findViewById(R.id.tvLetter4);
    }

    /**
     * Both the icon and the text of each menu option get the listener, so a tap on either reaches
     * the same case in onClick; all eight answer views share the default case.
     */
    private void setClickListeners() {
        // Click listener for left buttons in actionbar
        ivHome.setOnClickListener(this);
        ivSetting.setOnClickListener(this);
        // Click listener for showing image/letter
        ivGameMode.setOnClickListener(this);
        // Click listener for play/paused button
        ivPlayPause.setOnClickListener(this);
        // Clock icon and the time text area
        ivTime.setOnClickListener(this);
        tvTime.setOnClickListener(this);
        // Purchase button area
        ivPurchase.setOnClickListener(this);
        // Timed game button area
        ivTimedGame.setOnClickListener(this);
        // No time game button area
        ivNoTimeGame.setOnClickListener(this);
        // Test button area
        ivTest.setOnClickListener(this);
        // Letter selection button area
        ivLetters.setOnClickListener(this);
        // Purchase text area
        tvPurchase.setOnClickListener(this);
        // Timed game text area
        tvTimedGame.setOnClickListener(this);
        // No time game text area
        tvNoTimeGame.setOnClickListener(this);
        // Test text area
        tvTest.setOnClickListener(this);
        // Letter option button area
        tvLetters.setOnClickListener(this);
        // Views for displaying options the mode is shows letter
        for(ImageView view :choiceImages){
            view.setOnClickListener(this);
        }
        // Views for displaying options when the mode is shows image
        for(TextView view :choiceLetters){
            view.setOnClickListener(this);
        }
    }

    /**
     * Builds the long-lived state: helpers, image loader, mode button, timer, count down runnable
     * and sounds, and then shows the first prompt. context is assigned first because the helpers
     * and the timer and count down callbacks use it.
     */
    private void initGame() {
        // Game context
        context = GameActivity.this;
        // Game data storage
        gameStore = new AlefDatabaseHelper(context);
        // Game id provider
        gameCounter = new GameIdStore(context);
        // Network checker
        networkChecker = new NetworkChecker(context);
        // Image loading options
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(0)
                .showImageForEmptyUri(0)
                .showImageOnFail(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // ImageLoader instance
        imageLoader = ImageLoader.getInstance();
        // Load background image
        imageLoader.displayImage("drawable://" + R.drawable.background_game, new LayoutImageAware(layoutRootView), displayOptions);
        // Game screen mode. Images/Letters
        imageMode = gameStore.isGameModeImages();
        // Layout parameters to adjust the position of the mode button.
        RelativeLayout.LayoutParams gameModeParams = (RelativeLayout.LayoutParams)ivGameMode.getLayoutParams();
        // The mode button's icon and top margin follow the stored mode. The same block appears in
        // onClick, resetGame and onActivityResult, so a layout change here must be made in all
        // four places.
        if (imageMode) {
            ivGameMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_game_mode_images));
            gameModeParams.setMargins((int)getResources().getDimension(R.dimen.game_screen_mode_margin_left), (int)getResources().getDimension(R.dimen.back_btn_margin_top), 0, 0);
        } else {
            ivGameMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_game_mode_letters));
            gameModeParams.setMargins((int)getResources().getDimension(R.dimen.game_screen_mode_margin_left), (int)getResources().getDimension(R.dimen.game_letters_mode_margin_top), 0, 0);
        }
        // Margins edited on the existing LayoutParams take effect only once they are set back on
        // the view, which asks for a new layout pass.
        ivGameMode.setLayoutParams(gameModeParams);
        // Timer initial setup for timed game
        createTimer(60000);
        // To check the height of a letter to adjust the letter position in the view.
        textBounds = new Rect();
        // Inner runnable for handling count down before a timed game start and after the time over
        countDownRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run handles one step: above zero it shows that number and reposts after
                // 1000 ms. Tick 4 is silent because the caller already set that image. Starting
                // from 4, the images 4, 3, 2, 1 appear at 0, 1, 2 and 3 seconds, go appears at 4
                // seconds with a 600 ms wait, and the game starts at about 4.6 seconds.
                if (countDownTicks > 0) {
                    // MusicManager track 3 plays on each of the numbers 3, 2 and 1, after anything
                    // else playing is paused.
                    if (soundEnabled && countDownTicks != 4) {
                        MusicManager.pauseAll();
                        MusicManager.play(context, 3);
                    }
                    // Set count number
                    countDownImageName = countDownPrefix + String.valueOf(countDownTicks);
                    int resId = getResources().getIdentifier(countDownImageName, "drawable", getPackageName());
                    ivCountDown.setImageResource(resId);
                    countDownTicks--;
                    handler.postDelayed(this, 1000);
                } else if (countDownTicks == 0) {
                    if (soundEnabled) {
                        MusicManager.pauseAll();
                        MusicManager.play(context, 4);
                    }
                    countDownImageName = countDownPrefix + "go";
                    int resId = getResources().getIdentifier(countDownImageName, "drawable", getPackageName());
                    ivCountDown.setImageResource(resId);
                    countDownTicks--;
                    handler.postDelayed(this, 600);
                } else {
                    // Final step. The flag is cleared so Home, Settings and onPause stop trying to
                    // cancel the count down, and running is set before loadNextQuestion so that
                    // its timed-game branch makes the choices clickable.
                    countingDown = false;
                    // Set pause image
                    ivPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause));
                    running = true;
                    // Set up the game screen
                    resetGame();
                    // Load first question
                    loadNextQuestion();
                    // Create timer
                    createTimer(60000);
                    // Reset timed game correct answer counter
                    correctCount = 0;
                    // Start timer
                    gameTimer.start();
                }
            }
        };
        // Letter selection screen is shown until enough letters are selected
        if (gameStore.getActiveConsonantCount() < 5) {
            // Five active consonants is the minimum for a game. The same threshold is checked
            // after settings, letter selection and purchase, and the number is passed into the
            // selection message.
            showLetterSelection();
        } else {
            showGameTypeLayout();
        }
        // Read sound settings, update when resumes
        soundEnabled = gameStore.isMusicOn();
        // Set stream for various sounds
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load button press sound
        buttonPressSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // Loading is asynchronous: load returns the sample id at once, and the callback sets the
        // loaded flag later, so a tap before then plays nothing.
        buttonPressSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                buttonSoundLoaded = true;
            }
        });
        buttonPressSoundId = buttonPressSoundPool.load(this, R.raw.music_button_press, 1);
        // Load answer is correct sound
        correctSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        correctSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                correctSoundLoaded = true;
            }
        });
        correctSoundId = correctSoundPool.load(this, R.raw.music_correct_answer, 1);
        // Load answer is wrong sound
        wrongSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        wrongSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                wrongSoundLoaded = true;
            }
        });
        wrongSoundId = wrongSoundPool.load(this, R.raw.music_wrong_answer, 1);
        // Set up audio volume control
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Current Volume of device
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Maximum Volume of the device
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Calculation volume level using current and maximum volume
        volumeLevel = currentVolume / maxVolume;
    }

    /**
     * Replaces gameTimer with a new 100 ms-tick CountDownTimer of the given length without
     * starting it. A cancelled CountDownTimer can't be resumed, so togglePause builds a fresh one
     * from timeLeftMs instead.
     */
    private void createTimer(long milliSeconds) {
        // Milliseconds for onTick callback
        long interval = 100;
        gameTimer = new CountDownTimer(milliSeconds, interval) {

            // Adding 750 before integer division rounds the shown seconds up for most of each
            // second: 59,300 ms left shows 60, 1,249 ms shows 1 and 249 ms shows 0.
            @Override
            public void onTick(long millisUntilFinished) {
                // Save time left
                timeLeftMs = (int) millisUntilFinished;
                // Update Time left text under the clock icon
                tvTime.setText(String.valueOf((millisUntilFinished + 750) / 1000));
            }

            // Ends a timed round. The choices are locked so late taps can't count, an award is
            // granted if at least one answer was right, and AwardActivity opens with request code
            // 103, whose result decides between going home and another count down.
            @Override
            public void onFinish() {
                // Show zero seconds left
                tvTime.setText(String.valueOf(0));
                // Pause icon changed to Play icon
                ivPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.btn_play));
                // No longer running
                running = false;
                // Disable the choices
                for (ImageView view : choiceImages) {
                    view.setClickable(false);
                }
                // Disable the choices
                for (TextView view : choiceLetters) {
                    view.setClickable(false);
                }
                // If Correct answers are counted then increase the awards
                if (correctCount > 0) {
                    // The award count is capped at 9: with 8 stored, a winning round stores 9;
                    // with 9 stored, nothing changes.
                    int awardCount = gameStore.getAchievedAwardCount();
                    // Awards should be less than or equal to 9
                    if (awardCount < 9) {
                        gameStore.setAwardAchieved(++awardCount);
                    }
                }
                // Show Award activity with the number of correct answers
                Intent awardIntent = new Intent(context, AwardActivity.class);
                awardIntent.putExtra("right_questions", correctCount);
                startActivityForResult(awardIntent, 103);
            }
        };
    }

    /**
     * Single dispatcher for every registered view. The toolbar and menu cases play the button
     * sound first. The default case treats any other id as an answer choice and compares it with
     * correctViewId, which loadNextQuestion set for the current question.
     */
    @Override
    public void onClick(View v) {
        boolean isRightAnswer;
        switch (v.getId()) {
            // If user clicked on Home button then go home skip the game
            case R.id.ivHome:
                if (soundEnabled && buttonSoundLoaded) {
                    buttonPressSoundPool.play(buttonPressSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                }
                // A running count down is stopped before leaving, so its runnable stops posting
                // images and sounds; goHome then clears the task and starts HomeActivity.
                if (countingDown) {
                    MusicManager.pauseAll();
                    if (handler != null) {
                        handler.removeCallbacks(countDownRunnable);
                    }
                    countingDown = false;
                }
                goHome();
                break;
            // User has clicked on setting icon. Go to Setting screen
            case R.id.ivSetting:
                if (soundEnabled && buttonSoundLoaded) {
                    buttonPressSoundPool.play(buttonPressSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                }
                // Request code 101 returns to onActivityResult. There RESULT_OK reloads the mode
                // and goes back to a prompt screen, and any other result only restarts music for
                // an untimed game in progress.
                Intent settingIntent = new Intent(this, SettingsActivity.class);
                //Pause timer if it is running
                if (countingDown) {
                    // Leaving during a count down cancels it and pauses music twice, now and again
                    // one second later, printing any exception from the second call; the extra
                    // tells SettingsActivity that a count down was showing. A running timed game
                    // is paused instead, which keeps its remaining time in timeLeftMs.
                    MusicManager.pauseAll();
                    if (handler != null) {
                        handler.removeCallbacks(countDownRunnable);
                    }
                    countingDown = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MusicManager.pauseAll();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1000);
                    settingIntent.putExtra("is_count_down_showing", true);
                } else if (running) {
                    togglePause();
                }
                // Start setting activity
                startActivityForResult(settingIntent, 101);
                break;
            // Game screen Image mode/lext mode button click.
            case R.id.ivGameMode:
                if (soundEnabled && buttonSoundLoaded) {
                    buttonPressSoundPool.play(buttonPressSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                }
                // Update image mode setting
                gameStore.setGameModeImages(!imageMode);
                // Get the updated mode
                imageMode = gameStore.isGameModeImages();
                // imageMode was just read back from the store after the flip, so the icon and
                // margin set here match the saved mode rather than a local toggle.
                RelativeLayout.LayoutParams gameModeParams = (RelativeLayout.LayoutParams) ivGameMode.getLayoutParams();
                if (imageMode) {
                    ivGameMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_game_mode_images));
                    gameModeParams.setMargins((int) getResources().getDimension(R.dimen.game_screen_mode_margin_left), (int) getResources().getDimension(R.dimen.back_btn_margin_top), 0, 0);
                } else {
                    ivGameMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_game_mode_letters));
                    gameModeParams.setMargins((int) getResources().getDimension(R.dimen.game_screen_mode_margin_left), (int) getResources().getDimension(R.dimen.game_letters_mode_margin_top), 0, 0);
                }
                ivGameMode.setLayoutParams(gameModeParams);
                // A timed game's count down stops with the switch to the game type screen.
                if (countingDown) {
                    handler.removeCallbacks(countDownRunnable);
                    countingDown = false;
                }
                // Switching mode abandons the round on screen. A running timer is paused, keeping
                // timeLeftMs; otherwise music is paused. The game-type menu then appears, so the
                // next start rebuilds the board through resetGame with the new mode.
                if (running) {
                    togglePause();
                } else if (soundEnabled) {
                    MusicManager.pauseAll();
                }
                // Show game type screen from where user can select game type
                showGameTypeLayout();
                break;
            // Play/Pause button is clicked on game screen
            case R.id.ivPlayPause:
                if (soundEnabled && buttonSoundLoaded) {
                    buttonPressSoundPool.play(buttonPressSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                }
                // Toggle pause or play
                togglePause();
                break;
            // Click on clock icon or text on game screen
            case R.id.ivTime:
            // The clock works as a shortcut between timed and untimed play once the game is
            // purchased. In a timed game it ends the timer and starts an untimed round at once;
            // from any other type it starts the timed count down with the same steps as the Timed
            // Game button.
            case R.id.tvTime:
                if (soundEnabled && buttonSoundLoaded) {
                    buttonPressSoundPool.play(buttonPressSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                }

                // User should have Purchased the full game for playing timed game
                if (gameStore.isInAppPurchased()) {
                    if (gameType.equals("game_type_timed")) {
                        // Cancelling the timer first keeps its onFinish from opening the award
                        // screen during the new untimed round.
                        if (gameTimer != null) {
                            // Already showing the Timed game, so switch to No Time Game
                            gameTimer.cancel();
                        }
                        gameType = "game_type_no_time";
                        resetGame();
                        loadNextQuestion();
                    } else {
                        gameType = "game_type_timed";
                        hideAllViews();
                        countDownTicks = 4;
                        ivCountDown.setImageDrawable(getResources().getDrawable(R.drawable.ic_count_down_4));
                        layoutCountDown.setVisibility(View.VISIBLE);
                        handler.post(countDownRunnable);
                        countingDown = true;
                        if (soundEnabled) {
                            MusicManager.pauseAll();
                        }
                    }
                } else {
                    // Clearing currentQuestion marks that no question is on screen, so onResume
                    // and the settings result don't restart game music over the purchase prompt.
                    currentQuestion = null;
                    showPurchasePrompt(false);
                }
                break;
            // Click event for purchase button
            case R.id.ivPurchase:
            case R.id.tvPurchase:
                if (soundEnabled && buttonSoundLoaded) {
                    buttonPressSoundPool.play(buttonPressSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                }
                // May only bind the billing service at first; the purchase then continues from
                // onServiceConnected.
                startPurchase();
                break;
            // Provide support for switching to Timed Game
            case R.id.ivTimedGame:
            case R.id.tvTimedGame:
                if (soundEnabled && buttonSoundLoaded) {
                    buttonPressSoundPool.play(buttonPressSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                }
                // Check if user has purchased or not before show Count Down to start the Timed Game
                if (gameStore.isInAppPurchased()) {
                    // Timed play needs the purchase; without it the tap goes straight into the
                    // billing flow. The count down starts at 4 with that image set here, and
                    // countingDown marks it so other handlers can cancel it.
                    gameType = "game_type_timed";
                    hideAllViews();
                    countDownTicks = 4;
                    // Set count down starting number
                    ivCountDown.setImageDrawable(getResources().getDrawable(R.drawable.ic_count_down_4));
                    // Show the count down view
                    layoutCountDown.setVisibility(View.VISIBLE);
                    // Start count down
                    handler.post(countDownRunnable);
                    countingDown = true;
                    if (soundEnabled) {
                        MusicManager.pauseAll();
                    }
                } else {
                    startPurchase();
                }
                break;
            // Click event for No Time Game
            case R.id.ivNoTimeGame:
            case R.id.tvNoTimeGame:
                if (soundEnabled && buttonSoundLoaded) {
                    buttonPressSoundPool.play(buttonPressSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                }
                // Untimed practice starts at once with no count down: resetGame rebuilds the board
                // and loadNextQuestion shows the first question.
                gameType = "game_type_no_time";
                resetGame();
                loadNextQuestion();
                break;
            // Click event for Test
            case R.id.ivTest:
            case R.id.tvTest:
                if (soundEnabled && buttonSoundLoaded) {
                    buttonPressSoundPool.play(buttonPressSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                }

                // gameType must be set before resetGame, because resetGame only opens a new logged
                // run with a fresh game id when the type is test.
                gameType = "game_type_test";
                resetGame();
                loadNextQuestion();
                break;
            // Click event for letter selection
            case R.id.ivLetters:
            case R.id.tvLetters:
                if (soundEnabled && buttonSoundLoaded) {
                    buttonPressSoundPool.play(buttonPressSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                }
                // Request code 102. On return, onActivityResult sends the user home with a toast
                // if fewer than five letters are active, or shows the game-type menu.
                Intent letterIntent = new Intent(this, LettersActivity.class);
                letterIntent.putExtra("is_select_letter_game", true);
                startActivityForResult(letterIntent, 102);
                break;
            // For answer options and timed game
            default:
                // Timed Game logic is same as no time game or images game
                //Check if it is in test mode, here we just record the answer and doesn't matter whether the answer is correct or not
                if (gameType.equals("game_type_test")) {
                    if (v.getId() == correctViewId) {
                        isRightAnswer = true;
                        if (soundEnabled && correctSoundLoaded) {
                            correctSoundPool.play(correctSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                        }
                    } else {
                        isRightAnswer = false;
                        if (soundEnabled && wrongSoundLoaded) {
                            wrongSoundPool.play(wrongSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                        }
                    }
                    // Each answer is logged under the current game id, numbered by
                    // askedQuestionIds.size(). The current id is already in that list, so the
                    // first answer of a run is logged as 1 and the second as 2. The null check
                    // skips logging and advancing when no question is on screen.
                    if (currentQuestion != null) {
                        gameStore.logQuestion(new AnswerRecord(gameCounter.getGameId(), askedQuestionIds.size(), currentQuestion.getId(), currentQuestion.getLetter(), isRightAnswer));
                        loadNextQuestion();
                    }
                } else {
                    // Outside tests a right answer shows one of the happy characters, counts
                    // toward the award only in timed play, and locks every choice until
                    // loadNextQuestion unlocks them for the next question. A wrong answer leaves
                    // the question in place so the user can try again.
                    if (v.getId() == correctViewId) {
                        // showing character image
                        showCharacterImage(rightCharacterImages[random.nextInt(2)]);
                        // Count correct answers in timed game only
                        if (gameType.equals("game_type_timed")) {
                            correctCount++;
                        }
                        if (soundEnabled && correctSoundLoaded) {
                            correctSoundPool.play(correctSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                        }
                        for (ImageView view : choiceImages) {
                            view.setClickable(false);
                        }
                        for (TextView view : choiceLetters) {
                            view.setClickable(false);
                        }
                        loadNextQuestion();
                    } else {
                        // showing character image
                        showCharacterImage(wrongCharacterImages[random.nextInt(2)]);
                        // A wrong answer plays the wrong sound when enabled, and the vibration
                        // below runs for 250 ms even with sound off.
                        if (soundEnabled && wrongSoundLoaded) {
                            wrongSoundPool.play(wrongSoundId, volumeLevel, volumeLevel, 1, 0, 1f);
                        }
                        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
                    }
                }
                break;
        }
    }

    /**
     * Prepares a fresh round: it rereads the mode, opens a new logged run for tests, shows the
     * board, swaps which question and choice views are visible, measures the reference letter
     * height and clears the asked list. It must run before loadNextQuestion, which relies on
     * imageMode, letterHeight and a non-null askedQuestionIds.
     */
    private void resetGame() {
        imageMode = gameStore.isGameModeImages();
        // A test gets the next game id, kept by GameIdStore, plus a start entry; loadNextQuestion
        // later logs the end under the same id, and ResultActivity receives it.
        if (gameType.equals("game_type_test")) {
            // Create a new test run id
            gameCounter.setGameId(gameCounter.getGameId() + 1);
            // Save the game run id
            gameStore.logGameStart(gameCounter.getGameId());
        }
        showGameScreen();
        // In letter mode the question is text and the choices are images; image mode is the
        // reverse, so each branch shows one set and hides the other.
        if (!imageMode) {
            ivGameMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_game_mode_letters));
            RelativeLayout.LayoutParams gameModeParams = (RelativeLayout.LayoutParams) ivGameMode.getLayoutParams();
            gameModeParams.setMargins((int) getResources().getDimension(R.dimen.game_screen_mode_margin_left), (int) getResources().getDimension(R.dimen.game_letters_mode_margin_top), 0, 0);
            ivGameMode.setLayoutParams(gameModeParams);
            // For letter mode we display the questions on TextView
            questionLetterView.setVisibility(View.VISIBLE);
            // and questions image is not required
            questionImageView.setVisibility(View.GONE);
            for (ImageView view : choiceImages) {
                view.setVisibility(View.VISIBLE);
            }
            // Options TextView is required in image mode only
            for (TextView view : choiceLetters) {
                view.setVisibility(View.GONE);
            }
            //Measure height of the Hebrew letter Alef to adjust other letters
            questionLetterView.getPaint().getTextBounds(Html.fromHtml("&#1488;").toString(), 0, 1, textBounds);
            // letterHeight is the pixel height of the reference letter in the question view's
            // paint; loadNextQuestion recentres only letters taller than this.
            letterHeight = textBounds.height();
        } else {
            // Layout parameters to adjust the mode button position
            ivGameMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_game_mode_images));
            RelativeLayout.LayoutParams gameModeParams = (RelativeLayout.LayoutParams) ivGameMode.getLayoutParams();
            gameModeParams.setMargins((int) getResources().getDimension(R.dimen.game_screen_mode_margin_left), (int) getResources().getDimension(R.dimen.back_btn_margin_top), 0, 0);
            ivGameMode.setLayoutParams(gameModeParams);
            // For Image mode the question will be shown on an ImageView
            questionLetterView.setVisibility(View.GONE);
            // Image holder for question is visible
            questionImageView.setVisibility(View.VISIBLE);
            // Options are in letter form so the ImageView that holds the image is not needed
            for (ImageView view : choiceImages) {
                view.setVisibility(View.GONE);
            }
            // Options TextView is required in image mode only
            for (TextView view : choiceLetters) {
                view.setVisibility(View.VISIBLE);
            }
            // Measure height of the Hebrew letter Alef to adjust other letters
            choiceLetters[0].getPaint().getTextBounds(Html.fromHtml("&#1488;").toString(), 0, 1, textBounds);
            // Image mode measures with the first choice view's paint, because the letters appear
            // in the choice views; this one height is then compared against all four of them.
            letterHeight = textBounds.height();
        }
        // Blank list for asked question, this list will be used to check the exclusion of asked questions
        askedQuestionIds = new ArrayList<Integer>();
        // If mute is not on then play the background music
        if (soundEnabled) {
            // Looping track 0 restarts after everything else is paused, for every new round when
            // sound is on.
            MusicManager.pauseAll();
            MusicManager.play(this, 0, true);
        }
    }

    /**
     * Picks an unasked question and shows it, with the correct answer in a random slot from 0 to 3
     * and up to three wrong options in the other slots, and records correctViewId for onClick.
     * When the pool is used up it either clears the asked list and tries again, shows the purchase
     * prompt, or ends the test and opens ResultActivity.
     */
    private void loadNextQuestion() {
        // get random questions except asked earlier in the session
        currentQuestion = gameStore.getRandomOption(askedQuestionIds);
        // If no question is found
        if (currentQuestion == null) {
            // When the pool is used up, timed play and purchased untimed play repeat questions by
            // clearing the list and calling this method again. Unpurchased untimed play stops at
            // the purchase prompt with the well-done bubble. A test logs its end and opens
            // ResultActivity with request code 104.
            if ((gameType.equals("game_type_no_time") && gameStore.isInAppPurchased()) || gameType.equals("game_type_timed")) {
                // If user has purchased then repeat the questions
                askedQuestionIds = new ArrayList<Integer>();
                loadNextQuestion();
            } else if (gameType.equals("game_type_no_time")) {
                // If not purchased then show the purchase prompt
                showPurchasePrompt(true);
            } else {
                // Test is finished, show result
                gameStore.logGameEnd(gameCounter.getGameId());
                Intent resultIntent = new Intent(context, ResultActivity.class);
                resultIntent.putExtra("game_id", gameCounter.getGameId());
                startActivityForResult(resultIntent, 104);
            }
        } else {
            // Add the question id to prevent displaying that again
            askedQuestionIds.add(currentQuestion.getId());
            // If letter mode is enabled
            if (!imageMode) {
                questionLetterView.setText(Html.fromHtml(currentQuestion.getLetter()));
                // Adjust position if the height of the current character is different from anything like '(' ')' etc
                questionLetterView.getPaint().getTextBounds(questionLetterView.getText().toString(), 0, 1, textBounds);
                // A letter taller than the reference moves by half the extra height minus the
                // bottom of its bounds: with height 60, letterHeight 40 and bottom 12 the margin
                // is 10 - 12 = -2 px. Only the first character of the text is measured.
                if (textBounds.height() > letterHeight) {
                    int topMargin = (int) ((textBounds.height() - (float) letterHeight) / 2f) - textBounds.bottom;
                    RelativeLayout.LayoutParams queLetterParams = (RelativeLayout.LayoutParams) questionLetterView.getLayoutParams();
                    queLetterParams.setMargins(0, topMargin, 0, 0);
                    questionLetterView.setLayoutParams(queLetterParams);
                } else {
                    // Reset margin as the height is usual
                    RelativeLayout.LayoutParams queLetterParams = (RelativeLayout.LayoutParams) questionLetterView.getLayoutParams();
                    queLetterParams.setMargins(0, 0, 0, 0);
                    questionLetterView.setLayoutParams(queLetterParams);
                }
                // Resource id is used to display the image at runtime
                choiceResIds[0] = GameActivity.this.getResources().getIdentifier(currentQuestion.getImageName(), "drawable", GameActivity.this.getPackageName());
                // place the correct option in a random position
                correctIndex = (new Random()).nextInt(4);
                // Set choice image
                choiceImages[correctIndex].setImageResource(choiceResIds[0]);
                // Correct view id is needed to check for correct answer
                correctViewId = choiceImages[correctIndex].getId();
                // Get options for the current question and the options are random and exclude the correct option
                options = gameStore.getOptions(currentQuestion.getId(), currentQuestion.getImageName(), imageMode);
                // Set wrong options for the image view, again set them in random position
                int queIndex = 1;
                // queIndex walks choiceResIds from 1 while optionIndex walks screen slots and
                // steps over correctIndex once. With correctIndex 2 and three options, the options
                // land in slots 0, 1 and 3. The four slots hold the correct answer plus at most
                // three options.
                int optionIndex = 0;
                for (LetterOption option : options) {
                    // Resource id is used to display the image at runtime
                    choiceResIds[queIndex] = GameActivity.this.getResources().getIdentifier(option.getImageName(), "drawable", GameActivity.this.getPackageName());
                    if (optionIndex == correctIndex) {
                        // Skip the current index, it is for the correct option
                        optionIndex++;
                    }
                    choiceImages[optionIndex].setImageResource(choiceResIds[queIndex]);
                    optionIndex++;
                    queIndex++;
                }
            } else {
                //Get resource id and place the question image
                questionImageResId = GameActivity.this.getResources().getIdentifier(currentQuestion.getImageName(), "drawable", GameActivity.this.getPackageName());
                // The question drawable is found by name at runtime; getIdentifier returns 0 when
                // no drawable has that name.
                questionImageView.setImageResource(questionImageResId);
                // Choose a random index to place the correct answer in a random position
                correctIndex = new Random().nextInt(4);
                // Set the correct option
                choiceLetters[correctIndex].setText(Html.fromHtml(currentQuestion.getLetter()));
                // Easy recognition using view id
                correctViewId = choiceLetters[correctIndex].getId();
                // Get options for the current question and the options are random and exclude the correct option
                options = gameStore.getOptions(currentQuestion.getId(), currentQuestion.getImageName(), imageMode);
                // Set wrong options for the image view, again set them in random position
                int queIndex = 0;
                // The same slot skipping as in letter mode, with one index: with correctIndex 0
                // and three options, they fill slots 1, 2 and 3.
                for (LetterOption option : options) {
                    if (queIndex == correctIndex) {
                        // Skip the current index, it is for the correct option
                        queIndex++;
                    }
                    choiceLetters[queIndex].setText(Html.fromHtml(option.getLetter()));
                    queIndex++;
                }
                // Loop through all the options and adjust position if the height of the character is different from anything like '(' ')' etc
                for (TextView view : choiceLetters) {
                    // Each choice letter is recentred on its own by the same margin rule as the
                    // question letter, and a margin left over from the previous question is reset
                    // to zero when the letter has normal height.
                    view.getPaint().getTextBounds(view.getText().toString(), 0, 1, textBounds);
                    if (textBounds.height() > letterHeight) {
                        int topMargin = (int) ((textBounds.height() - (float) letterHeight) / 2f) - textBounds.bottom;
                        // Just top margin is adjusted as other than height other measurements are same
                        RelativeLayout.LayoutParams choiceParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        choiceParams.setMargins(0, topMargin, 0, 0);
                        view.setLayoutParams(choiceParams);
                    } else {
                        // Reset margin as the height is usual
                        RelativeLayout.LayoutParams choiceParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        choiceParams.setMargins(0, 0, 0, 0);
                        view.setLayoutParams(choiceParams);
                    }
                }
            }
            // In timed play the choices are clickable only while the timer runs, so a question
            // loaded after a pause or after the timer finished stays locked; the other game types
            // always unlock them.
            if (gameType.equals("game_type_timed")) {
                    // If the timer is running then clicks are enabled for option views otherwise disabled and vise versa, a new question in timed game can be loaded and the old can be answered when running at the same time.
                    if (running) {
                        for (ImageView view : choiceImages) {
                            view.setClickable(true);
                        }
                        for (TextView view : choiceLetters) {
                            view.setClickable(true);
                        }
                    } else {
                        for (ImageView view : choiceImages) {
                            view.setClickable(false);
                        }
                        for (TextView view : choiceLetters) {
                            view.setClickable(false);
                        }
                    }
            } else {
                for (ImageView view : choiceImages) {
                    view.setClickable(true);
                }
                for (TextView view : choiceLetters) {
                    view.setClickable(true);
                }
            }
        }
    }

    // Handles pause and play button during continuous game play
    void togglePause() {
        // Pausing cancels the timer, with timeLeftMs holding the value from its last tick, stops
        // music and locks the choices. Resuming builds a new timer from timeLeftMs (for example
        // 23,400 ms), starts it, restarts looping track 0 and unlocks the choices. onPause and the
        // settings and mode cases call this only when running is true.
        if (running) {
            if (gameTimer != null) {
                gameTimer.cancel();
            }
            if (soundEnabled) {
                MusicManager.pauseAll();
            }
            ivPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.btn_play));
            running = false;
            for (ImageView view : choiceImages) {
                view.setClickable(false);
            }
            for (TextView view : choiceLetters) {
                view.setClickable(false);
            }
        } else {
            ivPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause));
            createTimer(timeLeftMs);
            gameTimer.start();
            running = true;
            if (soundEnabled) {
                MusicManager.pauseAll();
                MusicManager.play(this, 0, true);
            }
            for (ImageView view : choiceImages) {
                view.setClickable(true);
            }
            for (TextView view : choiceLetters) {
                view.setClickable(true);
            }
        }

    }

    // Hide all views which might be visible
    private void hideAllViews() {
        // Hides the count down, the toolbar timer controls, and the board and instruction
        // containers. The option rows inside the instruction area are left as they are, so each
        // prompt screen sets them itself.
        ivPlayPause.setVisibility(View.GONE);
        ivTime.setVisibility(View.GONE);
        tvTime.setVisibility(View.GONE);
        layoutCountDown.setVisibility(View.GONE);
        ivBoardRack.setVisibility(View.GONE);
        layoutInstruction.setVisibility(View.GONE);
        ivCharacter.setVisibility(View.GONE);
        layoutQuestion.setVisibility(View.GONE);
        layoutAnswers.setVisibility(View.GONE);
        questionImageView.setVisibility(View.GONE);
        questionLetterView.setVisibility(View.GONE);
        tvInstructionBubble.setVisibility(View.GONE);
    }

    // For letter selection screen
    private void showLetterSelection() {
        // Shown while fewer than five consonants are active: only the letter-selection option is
        // visible. Weights of 3.5 for the message, 7 for the image row and 0 for the text row
        // collapse the text row. The 5 passed into the message matches that threshold.
        hideAllViews();
        // Show bubble along with character and board rack images
        ivBoardRack.setVisibility(View.VISIBLE);
        layoutInstruction.setVisibility(View.VISIBLE);
        ivCharacter.setVisibility(View.VISIBLE);
        layoutQuestion.setVisibility(View.VISIBLE);
        tvInstructionBubble.setVisibility(View.VISIBLE);
        layoutPurchase.setVisibility(View.GONE);
        layoutTimedGame.setVisibility(View.GONE);
        layoutNoTimeGame.setVisibility(View.GONE);
        layoutTest.setVisibility(View.GONE);
        layoutPurchaseText.setVisibility(View.GONE);
        layoutTimedGameText.setVisibility(View.GONE);
        layoutNoTimeGameText.setVisibility(View.GONE);
        layoutTestText.setVisibility(View.GONE);
        layoutLetters.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams txtParams = (LinearLayout.LayoutParams)tvInstructionMessage.getLayoutParams();
        txtParams.height = 0;
        txtParams.weight = 3.5f;
        tvInstructionMessage.setLayoutParams(txtParams);
        LinearLayout.LayoutParams imgLayoutParams = (LinearLayout.LayoutParams)layoutImages.getLayoutParams();
        imgLayoutParams.height = 0;
        imgLayoutParams.weight = 7;
        layoutImages.setLayoutParams(imgLayoutParams);
        LinearLayout.LayoutParams txtLayoutParams = (LinearLayout.LayoutParams)layoutTexts.getLayoutParams();
        txtLayoutParams.height = 0;
        txtLayoutParams.weight = 0;
        layoutTexts.setLayoutParams(txtLayoutParams);
        ivBoardRack.setImageDrawable(getResources().getDrawable(R.drawable.ic_instruction_board_rack));
        ivCharacter.setImageDrawable(getResources().getDrawable(R.drawable.ic_instruction_character));
        tvInstructionBubble.setText(getResources().getString(R.string.letter_selection_title));
        tvInstructionBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.instruction_bubble_small_text_size));
        tvInstructionMessage.setText(getString(R.string.letter_selection_message, 5));
    }

    // Game type selection screen
    private void showGameTypeLayout() {
        // Game-type menu with the timed, untimed and test options and their texts; weights of 3.5,
        // 4 and 3 give the text row room. The timed icon stays locked until the purchase is
        // recorded, and the untimed label is set again because the purchase prompt renames it.
        hideAllViews();
        // Show bubble along with character and board rack images
        ivBoardRack.setVisibility(View.VISIBLE);
        layoutInstruction.setVisibility(View.VISIBLE);
        ivCharacter.setVisibility(View.VISIBLE);
        layoutQuestion.setVisibility(View.VISIBLE);
        tvInstructionBubble.setVisibility(View.VISIBLE);
        layoutTimedGame.setVisibility(View.VISIBLE);
        layoutNoTimeGame.setVisibility(View.VISIBLE);
        layoutTest.setVisibility(View.VISIBLE);
        layoutTimedGameText.setVisibility(View.VISIBLE);
        layoutNoTimeGameText.setVisibility(View.VISIBLE);
        layoutTestText.setVisibility(View.VISIBLE);
        layoutPurchase.setVisibility(View.GONE);
        layoutPurchaseText.setVisibility(View.GONE);
        layoutLetters.setVisibility(View.GONE);
        LinearLayout.LayoutParams txtParams = (LinearLayout.LayoutParams)tvInstructionMessage.getLayoutParams();
        txtParams.height = 0;
        txtParams.weight = 3.5f;
        tvInstructionMessage.setLayoutParams(txtParams);
        LinearLayout.LayoutParams imgLayoutParams = (LinearLayout.LayoutParams)layoutImages.getLayoutParams();
        imgLayoutParams.height = 0;
        imgLayoutParams.weight = 4;
        layoutImages.setLayoutParams(imgLayoutParams);
        LinearLayout.LayoutParams txtLayoutParams = (LinearLayout.LayoutParams)layoutTexts.getLayoutParams();
        txtLayoutParams.height = 0;
        txtLayoutParams.weight = 3;
        layoutTexts.setLayoutParams(txtLayoutParams);
        ivBoardRack.setImageDrawable(getResources().getDrawable(R.drawable.ic_instruction_board_rack));
        ivCharacter.setImageDrawable(getResources().getDrawable(R.drawable.ic_instruction_character));
        tvInstructionBubble.setText(getResources().getString(R.string.game_type_title));
        tvInstructionMessage.setText(getString(R.string.game_type_message));
        tvNoTimeGame.setText(getResources().getString(R.string.practice_my_letter_game));
        tvInstructionBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.instruction_bubble_text_size));
        tvNoTimeGame.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.instruction_options_small_text_size));
        if (gameStore.isInAppPurchased()) {
            ivTimedGame.setImageDrawable(getResources().getDrawable(R.drawable.ic_timed_game));
        } else {
            ivTimedGame.setImageDrawable(getResources().getDrawable(R.drawable.ic_timed_game_locked));
        }
    }

    /**
     * Purchase prompt, reached from the clock shortcut or when an unpurchased untimed run runs out
     * of questions; gameFinished chooses between the well-done bubble and the paid-version notice.
     * It offers the purchase and the untimed option relabelled as play again, and pauses music.
     */
    private void showPurchasePrompt(boolean gameFinished) {
        hideAllViews();
        // Show bubble along with character and board rack images
        ivBoardRack.setVisibility(View.VISIBLE);
        layoutInstruction.setVisibility(View.VISIBLE);
        ivCharacter.setVisibility(View.VISIBLE);
        layoutQuestion.setVisibility(View.VISIBLE);
        tvInstructionBubble.setVisibility(View.VISIBLE);
        layoutPurchase.setVisibility(View.VISIBLE);
        layoutPurchaseText.setVisibility(View.VISIBLE);
        layoutNoTimeGame.setVisibility(View.VISIBLE);
        layoutNoTimeGameText.setVisibility(View.VISIBLE);
        layoutTimedGame.setVisibility(View.GONE);
        layoutTest.setVisibility(View.GONE);
        layoutLetters.setVisibility(View.GONE);
        layoutTimedGameText.setVisibility(View.GONE);
        layoutTestText.setVisibility(View.GONE);
        ivBoardRack.setImageDrawable(getResources().getDrawable(R.drawable.ic_instruction_board_rack));
        // A character reset still pending from the last answer is cancelled here; otherwise it
        // would put the game character over the instruction character within 1250 ms.
        if (characterHandler != null) {
            characterHandler.removeCallbacks(resetCharacterRunnable);
        }
        ivCharacter.setImageDrawable(getResources().getDrawable(R.drawable.ic_instruction_character));
        LinearLayout.LayoutParams txtParams = (LinearLayout.LayoutParams)tvInstructionMessage.getLayoutParams();
        txtParams.height = 0;
        txtParams.weight = 4.25f;
        tvInstructionMessage.setLayoutParams(txtParams);
        LinearLayout.LayoutParams imgLayoutParams = (LinearLayout.LayoutParams)layoutImages.getLayoutParams();
        imgLayoutParams.height = 0;
        imgLayoutParams.weight = 4;
        layoutImages.setLayoutParams(imgLayoutParams);
        LinearLayout.LayoutParams txtLayoutParams = (LinearLayout.LayoutParams)layoutTexts.getLayoutParams();
        txtLayoutParams.height = 0;
        txtLayoutParams.weight = 1.5f;
        layoutTexts.setLayoutParams(txtLayoutParams);
        if (gameFinished) {
            tvInstructionBubble.setText(getResources().getString(R.string.well_done));
            tvInstructionBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.instruction_bubble_large_text_size));
        } else {
            tvInstructionBubble.setText(getResources().getString(R.string.only_available_in_paid_version));
            tvInstructionBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.instruction_bubble_small_text_size));
        }
        // Generate promotion message from resources
        tvInstructionMessage.setText(getString(R.string.full_app_promotion_message));
        tvNoTimeGame.setText(getResources().getString(R.string.play_again));
        tvPurchase.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.instruction_options_text_size));
        tvNoTimeGame.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.instruction_options_text_size));
        if (soundEnabled) {
            MusicManager.pauseAll();
        }
    }

    /**
     * Shows the board with the game character. Timed play adds play/pause and a clock starting at
     * 60, untimed play adds a clock with the time-off text, and a test shows no clock.
     */
    private void showGameScreen() {
        hideAllViews();
        if (gameType.equals("game_type_timed")) {
            ivPlayPause.setVisibility(View.VISIBLE);
            ivTime.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(String.valueOf(60));
        } else if (gameType.equals("game_type_no_time")) {
            ivTime.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(getResources().getString(R.string.time_off));
        }
        // Show bubble along with character and board rack images
        ivBoardRack.setVisibility(View.VISIBLE);
        layoutQuestion.setVisibility(View.VISIBLE);
        layoutAnswers.setVisibility(View.VISIBLE);
        ivCharacter.setVisibility(View.VISIBLE);
        ivBoardRack.setImageDrawable(getResources().getDrawable(R.drawable.ic_game_board_rack));
        ivCharacter.setImageDrawable(getResources().getDrawable(R.drawable.ic_game_character));
    }

    // Show different images on Character
    void showCharacterImage(String source) {
        // Character image changes according to result, showing selected character and removes that after 1250ms
        int imgId = getResources().getIdentifier(source, "drawable", getPackageName());
        // Set the character image
        ivCharacter.setImageResource(imgId);
        // Remove delayed runnable
        if (characterHandler != null) {
            // Only the latest answer's reset stays pending, so each of several quick answers gets
            // its full 1250 ms before the default face returns.
            characterHandler.removeCallbacks(resetCharacterRunnable);
        }
        // Create new delayed runnable to display default image after 1250 ms
        resetCharacterRunnable = new Runnable() {
            @Override
            public void run() {
                ivCharacter.setImageDrawable(getResources().getDrawable(R.drawable.ic_game_character));
            }
        };
        // The handler is created on first use, on the main thread, because showCharacterImage is
        // called from onClick.
        if (characterHandler == null) {
            characterHandler = new Handler();
        }
        characterHandler.postDelayed(resetCharacterRunnable, 1250);
    }

    /**
     * Volume keys refresh volumeLevel from the music stream before MusicManager.adjustVolume runs.
     * keyPressSoundOn follows the stored music setting, and onPause skips pausing music while it
     * is true. Back clears it, cancels any count down, goes home and falls back to the default
     * handling; every other key returns true and is consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnVal = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volumeLevel = currentVolume/maxVolume;
        }
        // If sound is set to off then don't play key press sound
        if (gameStore.isMusicOn()) {
            keyPressSoundOn = true;
        } else {
            keyPressSoundOn = false;
        }
        MusicManager.adjustVolume(keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            keyPressSoundOn = false;
            if (countingDown) {
                MusicManager.pauseAll();
                if (handler != null) {
                    handler.removeCallbacks(countDownRunnable);
                }
                countingDown = false;
            }
            goHome();
            returnVal = super.onKeyDown(keyCode, event);
        }
        return returnVal;
    }

    /**
     * onResume resets keyPressSoundOn and onKeyDown sets it. soundEnabled mirrors the stored music
     * setting, is read in initGame and on every resume, and decides whether any sound or music
     * call runs.
     */
    boolean keyPressSoundOn, soundEnabled;

    /**
     * Rereads the music setting, which SettingsActivity may have changed. Music restarts only for
     * an untimed game or a test with a question on screen; a timed game stays paused until the
     * user presses play.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reset the mute shortcut key sound
        keyPressSoundOn = false;
        // Sound Settings might have changed after changing in setting activity. Sound settings are controlled from the application view.
        soundEnabled = gameStore.isMusicOn();
        if (!gameType.equals("game_type_timed") && currentQuestion != null && soundEnabled) {
            MusicManager.pauseAll();
            MusicManager.play(this, 0);
        }
    }

    /**
     * Leaving the screen pauses music unless keyPressSoundOn is set. A count down in progress is
     * abandoned and the game-type menu shown in its place. A running timed game is paused, so its
     * remaining time survives in timeLeftMs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!keyPressSoundOn) {
            MusicManager.pauseAll();
        }
        if (countingDown) {
            MusicManager.pauseAll();
            if (handler != null) {
                handler.removeCallbacks(countDownRunnable);
            }
            countingDown = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        MusicManager.pauseAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
            showGameTypeLayout();
        }
        if (running) {
            togglePause();
        }
    }

    /**
     * makeRestartActivityTask builds an intent that clears the current task and starts
     * HomeActivity as its root, so this activity is finished along with it.
     */
    void goHome() {
        startActivity(IntentCompat.makeRestartActivityTask(new Intent(getApplicationContext(), HomeActivity.class).getComponent()));
    }

    /**
     * Releases the three sound pools, unbinds billing while a service is held, and detaches the
     * view tree through AppUtils.releaseViewTree before asking for garbage collection;
     * super.onDestroy runs last.
     */
    @Override
    protected void onDestroy() {
        buttonPressSoundPool.release();
        correctSoundPool.release();
        wrongSoundPool.release();
        if (billingService != null) {
            unbindService(billingConnection);
        }
        /**
        * Removing all views attached to root and releasing them
        */
        AppUtils.releaseViewTree(findViewById(R.id.layoutRootView));
        // Clearing storage from variables, drawables
        System.gc();
        // Clearing memory
        System.runFinalization();
        System.gc();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    /**
     * Request codes: 121 is the purchase dialog, 101 settings, 102 letter selection, 103 the award
     * after a timed round and 104 the test result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 121) {
            if (resultCode == RESULT_OK) {
                // A confirmed purchase returns its data as JSON. Only a productId that matches the
                // app's single in-app item, compared case-insensitively, records the purchase;
                // data that can't be parsed is printed and ignored.
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equalsIgnoreCase("com.calnedex.inapp")) {
                        onPurchaseSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 101) {
            // After settings return RESULT_OK, the mode button is refreshed and the current
            // question dropped, and the user goes back to letter selection or the game-type menu
            // by the five-letter rule.
            if (resultCode == RESULT_OK) {
                imageMode = gameStore.isGameModeImages();
                RelativeLayout.LayoutParams gameModeParams = (RelativeLayout.LayoutParams) ivGameMode.getLayoutParams();
                if (imageMode) {
                    ivGameMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_game_mode_images));
                    gameModeParams.setMargins((int) getResources().getDimension(R.dimen.game_screen_mode_margin_left), (int) getResources().getDimension(R.dimen.back_btn_margin_top), 0, 0);
                } else {
                    ivGameMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_game_mode_letters));
                    gameModeParams.setMargins((int) getResources().getDimension(R.dimen.game_screen_mode_margin_left), (int) getResources().getDimension(R.dimen.game_letters_mode_margin_top), 0, 0);
                }
                ivGameMode.setLayoutParams(gameModeParams);
                currentQuestion = null;
                if (gameStore.getActiveConsonantCount() < 5) {
                    showLetterSelection();
                } else {
                    showGameTypeLayout();
                }
            } else {
                // User may use the mute/un mute
                if (!gameType.equals("game_type_timed") && currentQuestion != null && soundEnabled) {
                    // Any other settings result only restores music, under the same rule as
                    // onResume.
                    MusicManager.pauseAll();
                    MusicManager.play(this, 0);
                }
            }
        } else if (requestCode == 102) {
            // Letter selection lands here whatever its result code; too few active letters sends
            // the user home with a toast.
            if (gameStore.getActiveConsonantCount() < 5) {
                Toast.makeText(this, getString(R.string.you_have_not_selected_enough_letters), Toast.LENGTH_LONG).show();
                goHome();
            } else {
                showGameTypeLayout();
            }
        } else if (requestCode == 103) {
            // After a timed round, RESULT_OK with go_to_home true exits to home, and an extra set
            // to false does nothing. Without the extra another count down starts. Any other result
            // returns to the game-type menu.
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("go_to_home")) {
                    if (data.getBooleanExtra("go_to_home", false)) {
                        goHome();
                    }
                } else {
                    // The game-type menu is shown first to reset the option rows, then everything
                    // is hidden for the count down, which starts at 4 as it does from the Timed
                    // Game button.
                    showGameTypeLayout();
                    createTimer(60000);
                    hideAllViews();
                    countDownTicks = 4;
                    ivCountDown.setImageDrawable(getResources().getDrawable(R.drawable.ic_count_down_4));
                    // Show count down view
                    layoutCountDown.setVisibility(View.VISIBLE);
                    // Start Count Down
                    handler.post(countDownRunnable);
                    countingDown = true;
                    if (soundEnabled) {
                        MusicManager.pauseAll();
                    }
                }
            } else {
                showGameTypeLayout();
            }
        } else if (requestCode == 104) {
            // After a test result without a go_to_home extra, resetGame opens a fresh test with a
            // new game id and the first question loads.
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("go_to_home")) {
                    if (data.getBooleanExtra("go_to_home", false)) {
                        goHome();
                    }
                } else {
                    resetGame();
                    loadNextQuestion();
                }
            } else {
                showGameTypeLayout();
            }
        }
    }

    /**
     * On connect the binder is wrapped as the billing interface and the pending action resumes: a
     * purchase if one was asked for, otherwise a restore. On disconnect billingService is set to
     * null, so the next request binds again.
     */
    private ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (pendingPurchase) {
                startPurchase();
            } else {
                startRestore();
            }
        }
    };

    /**
     * Starting a purchase from the user
     */
    public void startPurchase() {
        // Checking if we could bind to the inapp-billing service.
        if (billingService == null) {
            // Without a bound service this only binds and marks the purchase as pending; the task
            // runs when onServiceConnected calls startPurchase again. With a service, a network
            // check decides between the background task and an error snackbar.
            pendingPurchase = true;
            // setPackage limits the bind to the Play Store package, which turns the action intent
            // into the explicit one bindService needs.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);
        } else {
            if (networkChecker.isNetworkConnected()) {
                new PurchaseTask().execute((Void) null);
            } else {
                AppUtils.showSnackbar(context, layoutRootView, getString(R.string.network_error));
            }
        }
    }

    /**
     * Starting a restore purchase from the user
     */
    public void startRestore() {
        // Checking if we could bind to the inapp-billing service.
        if (billingService == null) {
            // Same two-stage pattern as startPurchase: bind first, then onServiceConnected calls
            // startRestore again, which runs the restore task if the network is up.
            pendingRestore = true;
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);
        } else {
            if (networkChecker.isNetworkConnected()) {
                new RestorePurchaseTask().execute((Void) null);
            } else {
                AppUtils.showSnackbar(context, layoutRootView, getString(R.string.network_error));
            }
        }
    }

    /**
     * Called after purchase is done, just change the off state to on.
     */
    void onPurchaseSuccess() {
        // Stores the purchase, shows a confirmation and returns to letter selection or the
        // game-type menu, where the timed icon now shows unlocked.
        gameStore.setInAppPurchased();
        AppUtils.showSnackbar(context, layoutRootView, getString(R.string.success_purchase));
        if (gameStore.getActiveConsonantCount() < 5) {
            showLetterSelection();
        } else {
            showGameTypeLayout();
        }
    }

    /**
     * Background task to display purchase dialog
     */
    private class PurchaseTask extends AsyncTask<Void, Void, Object> {

        /**
         * Runs off the main thread. It asks for details of the single in-app item with billing API
         * version 3 and reads the price of the first entry. In price-only mode that price string
         * is returned; otherwise a buy intent is requested, and its bundle is returned only when
         * both response codes are 0. Any exception, such as an empty details list, gives null.
         */
        @Override
        protected Object doInBackground(Void... params) {
            // Initial setup to get details about the only product
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add("com.calnedex.inapp");
            Bundle querySkuBundle = new Bundle();
            querySkuBundle.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle buyIntentBundle;
            try {
                // getSkuDetails and getBuyIntent are blocking calls to the billing service, which
                // is why they run in doInBackground and not on the main thread.
                buyIntentBundle = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkuBundle);
                detailsResponseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                // Getting price of the product from the item list provided in the bundle.
                ArrayList<String> responseList = buyIntentBundle.getStringArrayList("DETAILS_LIST");
                JSONObject object = new JSONObject(responseList.get(0));
                String price = object.getString("price");
                if (priceOnly) {
                    return price;
                } else {
                    if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                        // Now start real purchase
                        Bundle buyIntentBundle2 = billingService.getBuyIntent(3,
                                getPackageName(), "com.calnedex.inapp", "inapp", Config.payload);
                        int responseCode = buyIntentBundle2.getInt("RESPONSE_CODE");
                        buyResponseCode = buyIntentBundle2.getInt("RESPONSE_CODE");
                        if (responseCode == 0) {
                            // Send the response for UI building.
                            return buyIntentBundle2;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object response) {
            // Back on the main thread the pending flag is cleared. A buy response of 7 switches to
            // a restore, a returned bundle launches the purchase dialog with request code 121 so
            // its result reaches onActivityResult, and null shows a connection error. Outside
            // price-only mode the result is only ever the buy bundle or null, so the cast holds.
            super.onPostExecute(response);
            pendingPurchase = false;
            if (priceOnly) {
                priceOnly = false;
            } else {
                String responseMessage = String.valueOf(detailsResponseCode);
                String purchaseMessage = String.valueOf(buyResponseCode);
                if (buyResponseCode == 7) {
                    // Purchase already bought, restore instead
                    startRestore();
                } else {
                    if (response != null) {
                        Bundle responseBundle = (Bundle) response;
                        // A PendingIntent created to launch the in-app billing dialog to buy full app.
                        PendingIntent pi = responseBundle.getParcelable("BUY_INTENT");
                        try {
                            startIntentSenderForResult(pi.getIntentSender(), 121, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    } else {
                        AppUtils.showSnackbar(context, layoutRootView, getString(R.string.connection_error));
                    }
                }
            }
        }
    }

    /**
     * Background task to restore purchase
     */
    private class RestorePurchaseTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Asks the billing service for owned in-app items and turns the outcome into one code: 0
         * when the app's item is owned, 8 when the list lacks it, 3 passed through from the
         * service, and -1008 for any other response or a RemoteException.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                final Bundle ownedItems = billingService.getPurchases(3, getPackageName(),
                        "inapp", (String) null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                Log.d(TAG, " response for restore " + String.valueOf(response));
                // the response will be 0 if successful or 3.
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems
                            .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    for (String sku : ownedSkus) {
                        if (sku.equalsIgnoreCase("com.calnedex.inapp")) {
                            return 0;
                        }
                    }
                    return 8;
                } else if (response == 3) {
                    return 3;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return -1008;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            super.onPostExecute(responseCode);
            pendingRestore = false;
            String message;
            // Maps the task's code to a message. Code 0 also records the purchase through
            // onPurchaseSuccess, whose own snackbar is followed by the restore message; codes 3
            // and -1008 fall through to the general restore error.
            if (responseCode == 0) {
                message = getString(R.string.restore_success_purchase);
                onPurchaseSuccess();
            } else if (responseCode == 4) {
                message = getString(R.string.invalid_purchase);
            } else if (responseCode == 8) {
                message = getString(R.string.not_purchased_yet);
            } else {
                message = getString(R.string.restore_error);
            }
            AppUtils.showSnackbar(context, layoutRootView, message);
        }
    }

}
