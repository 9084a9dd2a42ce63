/*
 * Checks the home and info screens under Robolectric: startup, where each button leads, link
 * handling with and without a network, the in-app purchase and restore flows, and the volume keys.
 * It also checks MusicManager's static playback state. The tests read MusicManager's private
 * static "players" map and "currentTrack" by reflection through Host.staticField. That state
 * outlives every activity, so each test starts with all music paused. The app, billing and db
 * fields come from AppTestBase. Host.click and Host.settle must run the main looper before a test
 * can see any posted result.
 */
package com.calnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import com.android.vending.billing.StandInBillingService;
import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.util.MusicManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Map;

/** Home, info, links, purchase and restore, music. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    @Before
    public void pauseMusic() {
        // MusicManager's players are static and survive earlier activities, so pausing them here
        // means every isPlaying check sees only what the current test started.
        MusicManager.pauseAll();
    }

    private HomeActivity home() {
        // setup() runs create, start and resume, so the activity has its views and has begun its
        // music. Each call builds a new instance, which is why tests call this again when they
        // need an unfinished screen.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static MediaPlayer player(int track) throws Exception {
        // Looks up the track's player in MusicManager's static map. The result is null when no
        // player was ever created for that index, as the test for track 4 relies on.
        return (MediaPlayer) ((Map<?, ?>) Host.staticField(MusicManager.class, "players")).get(track);
    }

    @Test
    public void startShowsHomeWithBackgroundAndMusic() throws Exception {
        HomeActivity home = home();
        // The home screen must initialise the shared ImageLoader during startup. Host.reset
        // destroys the loader between tests, so a passing check here shows this screen initialised
        // it.
        assertTrue(ImageLoader.getInstance().isInited());
        for (int id : new int[] {R.id.ivLearn, R.id.ivGame, R.id.ivInfo, R.id.ivFullApp, R.id.ivFacebook}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        // The image loader sets the background from its own threads, so the test waits for it
        // before asserting.
        Host.awaitBackground(home.rootLayout);
        assertNotNull(home.rootLayout.getBackground());
        // Track 0 is the one the home screen starts, and currentTrack holds that index.
        assertEquals(0, Host.staticField(MusicManager.class, "currentTrack"));
        assertTrue(player(0).isPlaying());
    }

    @Test
    public void musicOffPlaysNothingAndPauseStopsTheTrack() throws Exception {
        // The controller is kept so the test can drive pause and resume itself.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(player(0).isPlaying());
        controller.pause();
        assertFalse(player(0).isPlaying());
        // With music turned off in the database, the next resume starts no track, and currentTrack
        // reads -1.
        new AlefDatabaseHelper(app).setMusicOn(false);
        controller.resume();
        assertEquals(-1, Host.staticField(MusicManager.class, "currentTrack"));
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        int[] ids = {R.id.ivLearn, R.id.ivGame, R.id.ivInfo};
        Class<?>[] screens = {LearnActivity.class, GameActivity.class, ComingSoonActivity.class};
        for (int i = 0; i < ids.length; i++) {
            // A new screen is built on every pass because a click may finish it.
            HomeActivity home = home();
            Host.click(home.findViewById(ids[i]));
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Learn and game finish the home screen, while info leaves it running. So isFinishing
            // is true exactly when the id is not ivInfo.
            assertEquals(ids[i] != R.id.ivInfo, home.isFinishing());
        }
    }

    @Test
    public void facebookOpensTheAppWhenInstalledElseTheWeb() {
        HomeActivity home = home();
        Host.click(home.findViewById(R.id.ivFacebook));
        // With no Facebook package installed, the button falls back to an https web address.
        assertEquals("https", shadowOf(home).getNextStartedActivity().getData().getScheme());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        // Once a package named com.facebook.katana is installed, the same button sends an fb: URI
        // instead.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        Host.click(home.findViewById(R.id.ivFacebook));
        assertEquals("fb", shadowOf(home).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void linksOfflineShowNetworkError() {
        Host.offline(app);
        // A listed network that is gone before its info is read.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).addNetwork(ShadowNetwork.newInstance(7), null);
        // The link check must treat a network whose info can't be read as offline. In that case
        // nothing is started and the snackbar shows network_error.
        HomeActivity home = home();
        Host.click(home.findViewById(R.id.ivFacebook));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.network_error), Host.snackbar(home));

        // The info screen's website button runs the same network check and shows the same error.
        ComingSoonActivity info = Robolectric.buildActivity(ComingSoonActivity.class).setup().get();
        Host.click(info.findViewById(R.id.ivWebsite));
        assertNull(shadowOf(info).getNextStartedActivity());
        assertEquals(app.getString(R.string.network_error), Host.snackbar(info));
    }

    @Test
    public void infoLinksOpenWebsiteAndMail() {
        ComingSoonActivity info = Robolectric.buildActivity(ComingSoonActivity.class).setup().get();
        Host.click(info.findViewById(R.id.tvWebLink));
        // The link text and the website icon both start an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(info).getNextStartedActivity().getAction());
        Host.click(info.findViewById(R.id.ivWebsite));
        assertEquals(Intent.ACTION_VIEW, shadowOf(info).getNextStartedActivity().getAction());

        info.contactLinkText.layout(0, 0, 400, 100);
        android.text.Spanned text = (android.text.Spanned) info.contactLinkText.getText();
        android.text.style.ClickableSpan[] spans = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
        // The contact text holds exactly one ClickableSpan, and that span runs from where it
        // starts to the end of the text, beginning with "info".
        assertEquals(1, spans.length);
        assertTrue(text.subSequence(text.getSpanStart(spans[0]), text.length()).toString().startsWith("info"));
        // The span is triggered directly on the TextView rather than through a touch event.
        spans[0].onClick(info.contactLinkText);
        Intent chooser = shadowOf(info).getNextStartedActivity();
        // The mail intent comes wrapped in a chooser, so the test unwraps EXTRA_INTENT and checks
        // that its mailto address equals the contact_link string.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(app.getString(R.string.contact_link), mail.getData().getSchemeSpecificPart());

        Host.click(info.findViewById(R.id.ivBack));
        // The back icon finishes the info screen.
        assertTrue(info.isFinishing());
    }

    /** Buys through the screen's own flow; the store's answer comes back to onActivityResult. */
    static void buy(Activity activity, View button) {
        // The click must launch the store's buy intent for a result. If the network or billing
        // checks stop the flow first, nothing is recorded and the next line's assertion fails.
        Host.click(button);
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("buy intent launched", buy);
        assertEquals(StandInBillingService.ACTION_PURCHASE, buy.intent.getAction());
        // receiveResult returns the answer under the recorded request code, 121, which the
        // screen's onActivityResult matches.
        assertEquals(121, buy.requestCode);
        // The product id is the only one the flow accepts.
        // purchaseResultForAnotherProductUnlocksNothing shows that any other id changes nothing.
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"com.calnedex.inapp\"}");
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, data);
        // Gives the posted UI work, such as the snackbar and visibility changes, time to run after
        // the result arrives.
        Host.settle(100);
    }

    static void assertUnlocked(Application app) {
        AlefDatabaseHelper db = new AlefDatabaseHelper(app);
        // A completed purchase or restore sets the purchase flag and leaves 41 active letters,
        // each one both enabled and active.
        assertTrue(db.isInAppPurchased());
        assertEquals(41, db.getActiveLetterCount());
        for (com.calnedex.model.LetterItem letter : db.getLetters(false)) {
            assertTrue(letter.isEnabled() && letter.isActive());
        }
    }

    @Test
    public void purchaseUnlocksTheAppAndHidesTheButton() {
        HomeActivity home = home();
        assertEquals(View.VISIBLE, home.fullAppView.getVisibility());
        buy(home, home.fullAppView);
        assertUnlocked(app);
        // The button hides in place on success, and a home screen built afterwards reads the
        // stored flag at startup and keeps it hidden.
        assertEquals(View.GONE, home.fullAppView.getVisibility());
        assertEquals(app.getString(R.string.success_purchase), Host.snackbar(home));
        assertEquals(View.GONE, home().fullAppView.getVisibility());
    }

    @Test
    public void purchaseResultForAnotherProductUnlocksNothing() {
        HomeActivity home = home();
        Host.click(home.fullAppView);
        ShadowActivity.IntentForResult buy = shadowOf(home).getNextStartedActivityForResult();
        // A RESULT_OK whose productId is not com.calnedex.inapp stores nothing and leaves the buy
        // button showing.
        shadowOf(home).receiveResult(buy.intent, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"other\"}"));
        assertFalse(new AlefDatabaseHelper(app).isInAppPurchased());
        assertEquals(View.VISIBLE, home.fullAppView.getVisibility());
    }

    @Test
    public void alreadyOwnedItemIsRestored() {
        // When the billing service reports the item as already owned, the click restores it
        // without launching a buy intent and shows restore_success_purchase.
        billing.markOwned("com.calnedex.inapp");
        HomeActivity home = home();
        Host.click(home.fullAppView);
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertUnlocked(app);
        assertEquals(app.getString(R.string.restore_success_purchase), Host.snackbar(home));
    }

    @Test
    public void restoreOfAnItemNotOwnedSaysNotPurchased() {
        HomeActivity home = home();
        // startRestore is called directly. With nothing owned, the database flag stays off and the
        // snackbar shows not_purchased_yet.
        home.startRestore();
        Host.settle(100);
        assertFalse(new AlefDatabaseHelper(app).isInAppPurchased());
        assertEquals(app.getString(R.string.not_purchased_yet), Host.snackbar(home));
    }

    @Test
    public void purchaseOfflineShowsNetworkError() {
        HomeActivity home = home();
        // The network is cut after startup, so the check must happen at click time. No buy intent
        // is launched.
        Host.offline(app);
        Host.click(home.fullAppView);
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.network_error), Host.snackbar(home));
    }

    @Test
    public void purchaseWithoutBuyIntentShowsConnectionError() {
        // This service answers getBuyIntent with only RESPONSE_CODE 6 and no buy intent.
        StandInBillingService broken = new StandInBillingService(app) {
            @Override
            public android.os.Bundle getBuyIntent(int v, String p, String sku, String type, String payload) {
                android.os.Bundle answer = new android.os.Bundle();
                answer.putInt("RESPONSE_CODE", 6);
                return answer;
            }
        };
        // The screen built after this line is expected to get this service when it binds. Its
        // click then ends in the connection_error snackbar.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName("com.android.vending", "billing"), broken);
        HomeActivity home = home();
        Host.click(home.fullAppView);
        assertEquals(app.getString(R.string.connection_error), Host.snackbar(home));
    }

    @Test
    public void infoPurchaseUnlocksAndHidesItsButton() {
        ComingSoonActivity info = Robolectric.buildActivity(ComingSoonActivity.class).setup().get();
        // The info screen has its own buy button, runs the same flow, and hides that button on
        // success.
        buy(info, info.fullAppButton);
        assertUnlocked(app);
        assertEquals(View.GONE, info.fullAppButton.getVisibility());
    }

    @Test
    public void musicTracksLoopPlayOnceAndResume() throws Exception {
        Activity activity = home();
        // Stops whatever the home screen started, so that only the explicit play calls below
        // count.
        MusicManager.pauseAll();
        MusicManager.play(activity, 0);
        MediaPlayer background = player(0);
        // The two-argument play of track 0 makes a looping background player.
        assertTrue(background.isLooping());
        // With the third argument true, track 3 takes over: track 0 pauses, and track 3 plays
        // without looping.
        MusicManager.play(activity, 3, true, false);
        assertFalse(background.isPlaying());
        assertFalse(player(3).isLooping());
        assertTrue(player(3).isPlaying());
        // Without the third argument, the playing track is left as it is, and no player is even
        // created for track 4.
        MusicManager.play(activity, 4);
        assertTrue("a call without force leaves the playing track", player(3).isPlaying());
        assertNull(player(4));
        // Track -1 with the third argument true resumes the paused background player of track 0.
        MusicManager.play(activity, -1, true, false);
        assertTrue(background.isPlaying());
        MusicManager.pauseAll();
        assertFalse(background.isPlaying());
        assertFalse(player(3).isPlaying());

        // A track whose player can't be prepared plays nothing and leaves nothing cached.
        ((Map<?, ?>) Host.staticField(MusicManager.class, "players")).remove(2);
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.music_game_finish), new IOException("unreadable"));
        MusicManager.play(activity, 2, true, false);
        // A player that fails to prepare is not kept in the map, so a later play tries again from
        // scratch.
        assertFalse(((Map<?, ?>) Host.staticField(MusicManager.class, "players")).containsKey(2));
    }

    @Test
    public void volumeKeysAdjustTheMusicStream() {
        HomeActivity home = home();
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The screen handles the key itself: it returns true, raises the music stream by one step,
        // and stores volumeRatio as volume divided by the stream's maximum, here 6/max.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), home.volumeRatio, 0.001f);
        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The award, settings and result screens take the keys themselves too.
        AwardActivity awards = Robolectric.buildActivity(AwardActivity.class).setup().get();
        // AwardActivity handles the keys the same way and keeps its own volumeRatio.
        awards.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), awards.volumeRatio, 0.001f);
        Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Each screen moves the stream one step from where the last one left it: 5 to 6 to 7, then
        // back to 6.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Robolectric.buildActivity(ResultActivity.class).setup().get()
                .onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
