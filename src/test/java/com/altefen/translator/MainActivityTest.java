/*
 * Drives MainActivity under Robolectric against a local translation server that each test starts
 * on a free loopback port and names through the translator.url property, which Translator reads on
 * every request. Tests type, paste, speak or receive text, then sleep and idle the main looper
 * until the progress bar hides, because results reach the screen only as the looper runs.
 * Preferences written during one start() carry into the next start() of the same test, which the
 * swap, rate and ads-offer tests use to check behaviour across launches.
 */
package com.altefen.translator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altefen.esen.R;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.TranslateServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The buttons that act on a result; tests expect all of them visible after a successful
     * translation and all hidden after a failure or a clear.
     */
    private static final int[] RESULT_BUTTONS = {R.id.btnCopy, R.id.btnShare, R.id.btnSpeackInput, R.id.btnSpeackOutput};
    private final Context context = RuntimeEnvironment.getApplication();
    private TranslateServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startService() throws Exception {
        // A new server for each test on a free port, so its URL differs each time and must be set
        // before the activity sends anything.
        server = new TranslateServer();
        System.setProperty("translator.url", server.url());
    }

    @After
    public void stopService() {
        server.stop();
        System.clearProperty("translator.url");
    }

    private void start(Intent intent) {
        // setup() carries the activity through create, start and resume, so the launch dialog and
        // any translation started from the intent are already under way when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void waitForTranslation() throws InterruptedException {
        // Up to 1000 rounds of 5 ms, about 5 s: each round sleeps so the request can progress and
        // idles the looper so its posted result is applied; it ends early once the progress bar
        // hides, and on timeout it simply returns, leaving the caller's assertions to fail.
        for (int i = 0; i < 1000 && shown(R.id.progressBar1); i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void translate(String text) throws InterruptedException {
        ((EditText) view(R.id.etInput)).setText(text);
        view(R.id.btnSearch).performClick();
        waitForTranslation();
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void click(AlertDialog dialog, int button) {
        // Idling after the click runs what the dialog's handler posted, such as starting the store
        // page or showing a toast.
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String nextStartedPage() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void translatesTypedText() throws Exception {
        start();
        translate("The cat is big.");
        assertEquals("El gato es grande.", text(R.id.etOutput));
        assertFalse(shown(R.id.progressBar1));
        for (int id : RESULT_BUTTONS) {
            assertTrue(shown(id));
        }
    }

    @Test
    public void enterKeyTranslatesAndEmptyInputSendsNothing() throws Exception {
        start();
        EditText input = (EditText) view(R.id.etInput);
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // Enter on an empty box is still consumed, yet neither it nor the search button starts a
        // request, as the hidden progress bar shows.
        assertTrue(input.dispatchKeyEvent(enter));
        view(R.id.btnSearch).performClick();
        assertFalse(shown(R.id.progressBar1));
        input.setText("hello world");
        assertTrue(shown(R.id.btnSearch));
        input.dispatchKeyEvent(enter);
        waitForTranslation();
        assertEquals("hola mundo", text(R.id.etOutput));
    }

    @Test
    public void longTextIsSentInChunksJoinedInOrder() throws Exception {
        start();
        // The text is 20×16 + 20×17 + 7 = 667 characters, over the server's 500-character limit,
        // so the expected output is reached only if the activity sends it in several requests and
        // joins the answers in order.
        translate("The cat is big. ".repeat(20) + "My dog is small. ".repeat(20) + "The end");
        assertEquals("El gato es grande. " + "el gato es grande. ".repeat(19) + "mi perro es pequeño. ".repeat(20) + "el end", text(R.id.etOutput));
        assertTrue(shown(R.id.btnCopy));
    }

    @Test
    public void failedServiceShowsNoResultButtons() throws Exception {
        start();
        // With the server stopped the request fails to connect, so the output must stay empty and
        // the result buttons hidden.
        server.stop();
        translate("The cat");
        assertEquals("", text(R.id.etOutput));
        assertFalse(shown(R.id.progressBar1));
        for (int id : RESULT_BUTTONS) {
            assertFalse(shown(id));
        }
        assertTrue(shown(R.id.btnSearch));
    }

    @Test
    public void swapFlipsDirectionAcrossRestarts() throws Exception {
        start();
        ((EditText) view(R.id.etInput)).setText("el gato");
        // Swapping with text in the box translates it again in the new direction, here Spanish to
        // English.
        view(R.id.btnSwap).performClick();
        waitForTranslation();
        assertEquals("Spanish", text(R.id.tvlang1));
        assertEquals("English", text(R.id.tvlang2));
        assertEquals("the cat", text(R.id.etOutput));
        // A destroyed activity and a fresh one show the direction comes from the stored
        // preference, not from the old instance.
        controller.pause().stop().destroy();
        start();
        assertEquals("Spanish", text(R.id.tvlang1));
        view(R.id.llSwitcher).performClick();
        assertEquals("English", text(R.id.tvlang1));
        assertEquals("Spanish", text(R.id.tvlang2));
    }

    @Test
    public void pasteTranslatesClipboardAndClearEmpties() throws Exception {
        start();
        clipboard().setPrimaryClip(ClipData.newPlainText("", "hello world"));
        ImageButton paste = (ImageButton) view(R.id.btnCleanPaste);
        paste.performClick();
        waitForTranslation();
        assertEquals("hello world", text(R.id.etInput));
        assertEquals("hola mundo", text(R.id.etOutput));
        // After a paste the button shows the clear icon; a second click empties both boxes, hides
        // the result and search buttons and restores the paste icon.
        assertEquals(R.drawable.ic_highligh, shadowOf(paste.getDrawable()).getCreatedFromResId());
        paste.performClick();
        assertEquals("", text(R.id.etInput));
        assertEquals("", text(R.id.etOutput));
        for (int id : RESULT_BUTTONS) {
            assertFalse(shown(id));
        }
        assertEquals(R.drawable.ic_paste, shadowOf(paste.getDrawable()).getCreatedFromResId());
        assertFalse(shown(R.id.btnSearch));
    }

    @Test
    public void pasteFallsBackToUriAndIntent() throws Exception {
        start();
        Uri uri = Uri.parse("content://nowhere/cat");
        // A clip holding only a URI is pasted as the URI's string.
        clipboard().setPrimaryClip(ClipData.newRawUri("", uri));
        view(R.id.btnCleanPaste).performClick();
        waitForTranslation();
        assertEquals(uri.toString(), text(R.id.etInput));
        // This click clears the boxes, so the next click pastes again instead of clearing.
        view(R.id.btnCleanPaste).performClick();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        clipboard().setPrimaryClip(ClipData.newIntent("", intent));
        view(R.id.btnCleanPaste).performClick();
        waitForTranslation();
        // A clip holding only an intent is pasted as its intent-scheme URI.
        assertEquals(intent.toUri(Intent.URI_INTENT_SCHEME), text(R.id.etInput));
    }

    @Test
    public void voiceInputAsksRecognizerInInputLanguage() throws Exception {
        start();
        view(R.id.btnVoiceSearch).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        // The recognizer is asked for en-US because mode 0 types English; of the two results only
        // the first is taken and translated.
        assertEquals("en-US", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("good morning", "good mourning")));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        waitForTranslation();
        assertEquals("good morning", text(R.id.etInput));
        assertEquals("bueno mañana", text(R.id.etOutput));

        // With checkActivities on, starting an activity that nothing resolves fails, as on a
        // device without a recognizer, and the activity answers with the install toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        view(R.id.btnVoiceSearch).performClick();
        assertEquals(activity.getString(R.string.install_google_search), ShadowToast.getTextOfLatestToast());
    }

    private byte[] played(List<MediaPlayer> players, int count) throws Exception {
        // Waits, up to 1000 rounds of 5 ms, until the count-th created player exists and is
        // playing.
        for (int i = 0; i < 1000 && (players.size() < count || !players.get(count - 1).isPlaying()); i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
        // The shadow's DataSource keeps the path in a private field; since SpeechPlayer writes
        // every clip to one cache file, reading it now yields the clip just started.
        Field path = DataSource.class.getDeclaredField("dataSource");
        path.setAccessible(true);
        return Files.readAllBytes(Paths.get((String) path.get(shadowOf(players.get(count - 1)).getDataSource())));
    }

    @Test
    public void speakPlaysEachBoxInItsLanguageUntilStopped() throws Exception {
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every source reports 60 s of audio and no preparation delay, so a clip is still playing
        // when its state is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Players are recorded in creation order, so index n-1 is the n-th clip.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        translate("hello world");
        view(R.id.btnSpeackInput).performClick();
        // The box text is expected to go out with a leading newline; the server's WAV is 44 header
        // bytes plus 480 per character, so "\nhello world" of 12 characters gives 5804 bytes, with
        // a tone chosen from the language code.
        assertArrayEquals(Translator.fetchSpeech("en", "\nhello world"), played(players, 1));
        view(R.id.btnSpeackOutput).performClick();
        assertArrayEquals(Translator.fetchSpeech("es", "\nhola mundo"), played(players, 2));
        // Starting the second clip stopped and released the first, which the shadow reports as
        // END; the clear button then ends the second.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        view(R.id.btnCleanPaste).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        translate("hello world");
        view(R.id.btnSpeackOutput).performClick();
        played(players, 3);
        // Pausing and stopping the activity ends the clip that is playing.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());

        // Speech that arrives only after onStop must not start playing.
        controller.restart().resume();
        // Holding the SpeechPlayer lock keeps play() waiting until the activity is stopped, so the
        // clip arrives late; the loop then allows about 1 s for the newest player to start, and it
        // must be ended instead.
        synchronized (SpeechPlayer.getInstance(context)) {
            view(R.id.btnSpeackOutput).performClick();
            controller.pause().stop();
        }
        for (int i = 0; i < 200 && shadowOf(players.get(players.size() - 1)).getState() != ShadowMediaPlayer.State.STARTED; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }

    @Test
    public void copyPutsTranslationOnClipboard() throws Exception {
        start();
        translate("hello world");
        view(R.id.btnCopy).performClick();
        assertEquals("hola mundo", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTranslationThroughChooser() throws Exception {
        start();
        translate("hello world");
        view(R.id.btnShare).performClick();
        // Share starts a chooser whose wrapped ACTION_SEND intent carries the output as plain
        // text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hola mundo", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void textFromOtherAppsIsTranslatedAtOnce() throws Exception {
        // Shared text, and below processed text, is put in the input box and translated at launch
        // without any click.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "the sun"));
        waitForTranslation();
        assertEquals("the sun", text(R.id.etInput));
        assertEquals("el sol", text(R.id.etOutput));
        start(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "the night"));
        waitForTranslation();
        assertEquals("el noche", text(R.id.etOutput));
        for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_PROCESS_TEXT}) {
            Intent intent = new Intent(action).setType("text/plain").setPackage(context.getPackageName());
            // Both actions must resolve to MainActivity within this package, which checks the
            // declared intent filters.
            assertEquals(MainActivity.class.getName(),
                    context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
    }

    @Test
    public void rateAndNoEndThePrompt() {
        start();
        // With rating not yet done the rate prompt is the launch dialog; its positive button opens
        // the store page and marks rating done.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.altefen.esen", nextStartedPage());
        assertTrue(AppPrefs.isRateDone(context));

        AppPrefs.setRateDone(context, false);
        start();
        // The negative button also marks it done, so the prompt does not return.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppPrefs.isRateDone(context));

        // With no store app, Rate tells so instead of crashing.
        AppPrefs.setRateDone(context, false);
        start();
        shadowOf(activity.getApplication()).checkActivities(true);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.install_store), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratePromptComesBackOnlyWhenDue() {
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you like this app?", shadowOf(prompt).getTitle().toString());
        // The neutral button postpones: the next time is now in seconds plus 24×60×60 = 86400,
        // checked within 5 s.
        click(prompt, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(System.currentTimeMillis() / 1000 + 24 * 60 * 60, AppPrefs.getNextRateTime(context), 5);
        start();
        // A start before that time shows no new dialog, so the latest one is still the same
        // object.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        // A next time one second in the past makes the prompt due again.
        AppPrefs.setNextRateTime(context, System.currentTimeMillis() / 1000 - 1);
        start();
        assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void removeAdsOfferEndsWithEitherAnswer() {
        // With rating done the ads offer is the launch dialog instead.
        AppPrefs.setRateDone(context, true);
        start();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove ads?", shadowOf(offer).getTitle().toString());
        click(offer, DialogInterface.BUTTON_POSITIVE);
        // Yes opens the store page named here and ends the offer, as the next start shows no new
        // dialog.
        assertEquals("market://details?id=com.altefen.alles", nextStartedPage());
        start();
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());

        AppPrefs.setAdsOfferDone(context, false);
        start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppPrefs.isAdsOfferDone(context));

        // With no store app, Yes tells so instead of crashing.
        AppPrefs.setAdsOfferDone(context, false);
        start();
        shadowOf(activity.getApplication()).checkActivities(true);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.install_store), ShadowToast.getTextOfLatestToast());
    }

    // Robolectric draws nothing, so the drawer's slide is stepped here, once it is due.
    private void settle(DrawerLayout drawer) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void drawerOpensStorePagesAndClosesOnBack() {
        start();
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        NavigationView navigation = (NavigationView) view(R.id.nav_view);
        int[] items = {R.id.nav_rate, R.id.nav_offline, R.id.nav_remove_ads};
        String[] pages = {"com.altefen.esen", "alldictdict.alldict.esen", "com.altefen.alles"};
        View toggle = view(R.id.toolbar).getTouchables().get(0);
        for (int i = 0; i < items.length; i++) {
            toggle.performClick();
            settle(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            // Each menu item opens its store page, listed in the same order in pages, and then
            // closes the drawer.
            navigation.getMenu().performIdentifierAction(items[i], 0);
            assertEquals("market://details?id=" + pages[i], nextStartedPage());
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
        shadowOf(activity.getApplication()).checkActivities(true);
        navigation.getMenu().performIdentifierAction(R.id.nav_offline, 0);
        assertEquals(activity.getString(R.string.install_store), ShadowToast.getTextOfLatestToast());
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open the first back press only closes it; the second, with it closed,
        // finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerShowsAndFourteenthTranslationShowsInterstitial() throws Exception {
        start();
        assertTrue(shown(R.id.adView));
        // The activity's interstitial is read by reflection; this InterstitialAd loads at once, so
        // it is ready from launch.
        Field field = MainActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        InterstitialAd first = (InterstitialAd) field.get(activity);
        assertTrue(first.isLoaded());
        // Thirteen translations keep the same ad; the fourteenth shows it, which clears its loaded
        // flag, and the activity must then hold a different ad that is already loaded.
        for (int i = 0; i < 13; i++) {
            translate("the cat");
        }
        assertSame(first, field.get(activity));
        translate("the cat");
        assertFalse(first.isLoaded());
        InterstitialAd next = (InterstitialAd) field.get(activity);
        assertNotSame(first, next);
        assertTrue(next.isLoaded());
    }

    @Test
    public void resultButtonsSurviveRotation() throws Exception {
        start();
        translate("the cat");
        // recreate() rebuilds the activity as a configuration change does, so the new instance
        // must show the result buttons without a new translation.
        controller.recreate();
        activity = controller.get();
        for (int id : RESULT_BUTTONS) {
            assertTrue(shown(id));
        }
    }
}
