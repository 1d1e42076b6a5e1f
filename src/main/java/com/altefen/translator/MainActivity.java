/*
 * Runs the main screen of a two-language translator. Text typed, pasted, shared in, chosen through
 * the process-text action or dictated by voice goes into TranslateTask. The task splits the text
 * into sentence chunks, translates each chunk on a background thread and appends each result to
 * the output view as it arrives. The langMode field, read from AppPrefs, sets the direction for
 * translation, speech and voice recognition, and swapLanguages flips it. The result buttons are
 * shown and hidden by the task, the input watcher and the clean action, and their visibility is
 * carried across instance state. The stopped flag, set in onStop and cleared in onStart, blocks
 * any speech that arrives late, while stored flags decide whether the rate or ad-removal prompt
 * appears.
 */
package com.altefen.translator;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.altefen.esen.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A single onClick handler serves every button wired in onCreate, switching on the view id. Drawer
 * menu picks go to onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    EditText inputText;
    TextView outputText, langFromLabel, langToLabel;
    ProgressBar progressBar;
    ImageButton copyButton, pasteButton, speakInputButton, speakOutputButton, shareButton, searchButton, voiceButton, swapButton;
    /**
     * langMode 0 translates from the first language to the second, and 1 the other way round, as
     * translateChunks chooses. searchCount starts at 6 and onPreExecute raises it on every
     * translation, so the first interstitial check comes after 14 translations, when it reaches
     * 20, and every 20 after that.
     */
    int langMode, searchCount = 6;
    /**
     * Written in onStart and onStop and read by the speech callback on the UI thread.
     */
    boolean stopped;
    /**
     * Used only by the clean action to reopen the keyboard, and may be null if the service lookup
     * fails.
     */
    InputMethodManager imm;
    /**
     * Replaced with a new object on every load, and its close listener loads the next one, so a
     * fresh ad is requested after each one shown.
     */
    private InterstitialAd interstitialAd;
    private AdView adView;

    /**
     * Splits the text on ". " and regroups the sentences into chunks. A new chunk starts once the
     * running length of sentence text passes 400, unless the current chunk is still empty. The ".
     * " separators are put back between pieces but not counted. Example: sentences of 300 and 200
     * chars give 300 and then 500, so the first chunk is flushed and the second starts with a
     * count of 200. A single sentence longer than 400 stays one chunk.
     */
    private List<String> splitIntoChunks(String text) {
        List<String> chunks = new ArrayList<String>();
        String[] sentences = text.split("\\. ");
        int chunkLength = 0;
        String chunk = "";
        for (int i = 0; i < sentences.length; i++) {
            chunkLength += sentences[i].length();
            // The non-empty check keeps an oversized first sentence from flushing an empty chunk.
            if (chunkLength > 400 && chunk.length() > 0) {
                chunks.add(chunk);
                chunk = "";
                // The count restarts from the current sentence because that sentence opens the new
                // chunk.
                chunkLength = sentences[i].length();
            }
            chunk += sentences[i];
            if (i != sentences.length - 1) {
                chunk += ". ";
            }
        }
        // The last chunk is always added, so the list is never empty; empty text yields one empty
        // chunk.
        chunks.add(chunk);
        return chunks;
    }

    // Speak
    private void speakText(int mode) {
        // Mode 0 speaks the input in the source language, and any other mode speaks the output in
        // the target language. Only the first 10 lines are sent, each with a newline in front, so
        // "a\nb" becomes "\na\nb".
        try {
            String text;
            String lang = "";
            if (mode == 0) {
                text = inputText.getText().toString();
                // The direction is read from AppPrefs here rather than from langMode;
                // swapLanguages updates both before this can run, so they agree.
                lang = AppPrefs.getLangMode(MainActivity.this) == 1 ? AppPrefs.secondLangCode : AppPrefs.firstLangCode;
            } else {
                text = outputText.getText().toString();
                lang = AppPrefs.getLangMode(MainActivity.this) == 1 ? AppPrefs.firstLangCode : AppPrefs.secondLangCode;
            }

            String[] lines = text.split("\n");
            int linesCount = lines.length > 10 ? 10 : lines.length;
            String textRow = "";
            for (int i = 0; i < linesCount; ++i) {
                textRow += "\n" + lines[i];
            }

            // The anonymous thread can only capture final locals, hence these copies.
            final String voiceRow = textRow;
            final String langCode = lang;
            // Fetching speech needs the network, so it runs on its own thread. Exceptions thrown
            // inside run() are not caught by the surrounding try block. Playback starts on the UI
            // thread, and not at all once onStop has run.
            new Thread() {
                public void run() {
                    // The fetch blocks, which is why it runs on the worker thread and not on the
                    // UI thread.
                    final byte[] voiceBytes = Translator.fetchSpeech(langCode, voiceRow);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Checked on the UI thread just before playback, so speech that
                            // arrives after onStop is dropped.
                            if (!stopped) {
                                SpeechPlayer.getInstance(MainActivity.this).play(voiceBytes);
                            }
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate only for ACTION_SEND with type text/plain. It fills the input and
     * starts a translation, and does nothing when the share carries no text extra.
     */
    private void handleSendIntent(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            inputText.setText(sharedText);
            // Because execute runs onPreExecute at once on the UI thread, the search button that
            // the text watcher has just shown is hidden again before the work starts.
            new TranslateTask().execute(sharedText);
        }
    }

    /**
     * The process-text extra exists from API 23 on, so older devices skip this. It reads the
     * launching intent directly rather than taking a parameter.
     */
    private void handleProcessText() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent aIntent = getIntent();
            CharSequence text = aIntent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (text != null) {
                inputText.setText(text.toString());
                new TranslateTask().execute(text.toString());
            }
        }
    }

    /**
     * Marks the ad-removal offer as answered even when no store app handles the intent, so
     * onCreate will not show the dialog again.
     */
    private void openAllesPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.altefen.alles"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.install_store));
        }
        AppPrefs.setAdsOfferDone(this, true);
    }

    /**
     * Both buttons set the offer flag, Yes through openAllesPage. Closing the dialog with back
     * leaves the flag unset, so it appears again on the next onCreate.
     */
    private void showRemoveAdsDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.remove_ads) + "?");
        alertDialogBuilder
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openAllesPage();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppPrefs.setAdsOfferDone(MainActivity.this, true);
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Unlike the other store links, this one changes no stored flags.
     */
    private void openOfflineAppPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=alldictdict.alldict.esen"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.install_store));
        }
    }

    /**
     * Times are kept in epoch seconds to match shouldShowRatePrompt; 24*60*60 = 86400 seconds
     * pushes the prompt one day ahead.
     */
    private void postponeRatePrompt() {
        long ts = System.currentTimeMillis() / 1000;
        ts += 24 * 60 * 60; // add 1 day

        AppPrefs.setNextRateTime(getApplicationContext(), ts);
    }

    private void rateApp() {
        // The flag is set before the store is opened, so the prompt stops even if no store app
        // exists.
        AppPrefs.setRateDone(getApplicationContext(), true);

        String app_package = getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + app_package));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.install_store));
        }
    }

    /**
     * The stored mode is flipped first and the field reloaded, so the TranslateTask started below
     * and its translateChunks already see the new direction. The label texts are swapped between
     * two pairs of 150 ms slides. The from label moves right by 100 px and the to label left, then
     * after the swap each slides back from that offset to its place.
     */
    private void swapLanguages() {
        AppPrefs.switchLangMode(getApplicationContext());
        langMode = AppPrefs.getLangMode(getApplicationContext());

        String inputTextRaw = inputText.getText().toString();
        // Only retranslates when there is input, so an empty field just swaps the labels.
        if (inputTextRaw.length() > 0) {
            new TranslateTask().execute(inputTextRaw);
        }

        TranslateAnimation anim = new TranslateAnimation(0, 100, 0, 0);
        anim.setDuration(150);
        anim.setFillAfter(true);
        langFromLabel.startAnimation(anim);
        anim = new TranslateAnimation(0, -100, 0, 0);
        anim.setDuration(150);
        anim.setFillAfter(true);
        langToLabel.startAnimation(anim);

        String lang_from = langFromLabel.getText().toString();
        String lang_to = langToLabel.getText().toString();

        langFromLabel.setText(lang_to);
        langToLabel.setText(lang_from);

        anim = new TranslateAnimation(100, 0, 0, 0);
        anim.setDuration(150);
        anim.setFillAfter(true);
        langFromLabel.startAnimation(anim);
        anim = new TranslateAnimation(-100, 0, 0, 0);
        anim.setDuration(150);
        anim.setFillAfter(true);
        langToLabel.startAnimation(anim);
    }

    private void hideKeyboard() {
        // Fetches the manager on its own instead of using the imm field; the input's window token
        // names the window whose keyboard is hidden.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
    }

    /**
     * Builds a new interstitial, hooks the reload-on-close listener and requests an ad at once.
     * Exceptions are printed and swallowed, so a failed load leaves interstitialAd null or
     * unloaded, which showInterstitialIfReady tolerates.
     */
    private void loadInterstitial() {
        try {
            interstitialAd = null;
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitail_id));
            interstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    try {
                        loadInterstitial();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onStart. It creates the interstitial without loading it, then requests the
     * banner. Only when the banner loads does it show the banner and request the interstitial, so
     * interstitials depend on a banner load succeeding.
     */
    private void loadAds() {
        try {
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitail_id));
            interstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    try {
                        loadInterstitial();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            adView.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True once the stored next-prompt time in seconds has passed. Example: stored 1000, now 1001
     * gives remain -1, so the prompt shows.
     */
    private Boolean shouldShowRatePrompt() {
        long ts = AppPrefs.getNextRateTime(getApplicationContext());
        long remain = ts - (System.currentTimeMillis() / 1000);
        return remain < 0;
    }

    private void showRateDialog() {
        // Converts 8 dp to pixels for the body padding; at a density of 2.0 this is 16 px.
        final int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        // Create custom dialog object
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setTextSize(18);
        title.setTextColor(Color.BLACK);
        title.setPadding(padding, padding, padding, padding);
        title.setText("\nPlease, rate our app! We appreciate your comments.\n★★★★★\n");
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(title);
        builder.setTitle("Do you like this app?");

        // Set up the buttons
        builder.setPositiveButton(Html.fromHtml("<b>Rate<b>"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                rateApp();
            }
        });
        builder.setNegativeButton("No, thank you", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPrefs.setRateDone(getApplicationContext(), true);
            }
        });
        builder.setNeutralButton("Another time", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                postponeRatePrompt();
            }
        });
        builder.show();
    }

    /**
     * Turns one clip item into text, trying in order plain text, then the content of the item's
     * URI read as text, then the URI string, then the item's intent as a URI, and finally "". A
     * FileNotFoundException, meaning no text stream is available, falls through to the URI string.
     * Other read errors return the exception's own text.
     */
    public CharSequence getClipItemText(Context context, ClipData.Item item) {
        CharSequence text = item.getText();
        if (text == null) {
            Uri uri = item.getUri();
            if (uri != null) {
                FileInputStream stream = null;
                try {
                    AssetFileDescriptor descriptor = context.getContentResolver()
                            .openTypedAssetFileDescriptor(uri, "text/*", null);
                    stream = descriptor.createInputStream();
                    // Decodes as UTF-8 in 8192-char reads until read returns -1 at end of stream.
                    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

                    StringBuilder builder = new StringBuilder(128);
                    char[] buffer = new char[8192];
                    int len;
                    while ((len = reader.read(buffer)) > 0) {
                        builder.append(buffer, 0, len);
                    }
                    return builder.toString();
                } catch (FileNotFoundException e) {
                    // Ignore and fall through.
                } catch (IOException e) {
                    return e.toString();
                } finally {
                    // Runs on every path, including the returns inside try, so the stream is
                    // closed whether reading succeeded or not.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return uri.toString();
            }

            Intent intent = item.getIntent();
            if (intent != null) {
                return intent.toUri(Intent.URI_INTENT_SCHEME);
            }
            return "";
        }

        return text;
    }

    /**
     * Reads only the first item of the primary clip, and returns "" when there is no clip, which
     * the paste action treats as nothing to paste.
     */
    public String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        String selectedText = clip != null ? getClipItemText(context, clip.getItemAt(0)).toString() : "";
        return selectedText;
    }

    /**
     * Short toast centered on screen, built with the application context so it does not hold the
     * activity.
     */
    public void showToast(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Restores the five button visibilities in the exact order onSaveInstanceState wrote them, so
     * the two lists must be changed together. The values are View visibility constants saved as
     * plain ints.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            int[] restored = savedInstanceState.getIntArray("values");
            if (restored != null && restored.length > 0) {
                speakInputButton.setVisibility(restored[0]);
                searchButton.setVisibility(restored[1]);
                copyButton.setVisibility(restored[2]);
                speakOutputButton.setVisibility(restored[3]);
                shareButton.setVisibility(restored[4]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Order: speak input, search, copy, speak output, share.
        outState.putIntArray("values", new int[] { speakInputButton.getVisibility(), searchButton.getVisibility(), copyButton.getVisibility(),
                speakOutputButton.getVisibility(), shareButton.getVisibility() });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // After any pick, including ids not listed here, the drawer closes and true is returned so
        // the item is treated as handled.
        if (id == R.id.nav_rate) {
            rateApp();
        } else if (id == R.id.nav_offline) {
            openOfflineAppPage();
        } else if (id == R.id.nav_remove_ads) {
            openAllesPage();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void startVoiceInput() {
        // The language follows langMode. Request code 1 is the one onActivityResult matches.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, AppPrefs.getRecognizerLang(langMode));
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.install_google_search));
        }
    }

    /**
     * Shows an ad only when one has finished loading, otherwise does nothing. onPreExecute resets
     * the counter either way, so a missed chance waits another 20 translations.
     */
    public void showInterstitialIfReady() {
        try {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Recognizers return candidates ranked best first, so only the top one is
                    // used.
                    String voiceText = result.get(0);
                    if (voiceText.length() > 0) {
                        inputText.setText(voiceText);
                        new TranslateTask().execute(voiceText);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearch: {
                // Translate
                String inputTextRaw = inputText.getText().toString();
                if (inputTextRaw.length() > 0) {
                    new TranslateTask().execute(inputTextRaw);
                }
                break;
            }
            // One button with two jobs. With empty input it pastes the clipboard and translates;
            // otherwise it clears both texts and the result buttons and reopens the keyboard.
            // Speech is stopped first in both cases.
            case R.id.btnCleanPaste: {
                // Stop speak
                SpeechPlayer.getInstance(this).stop();

                if (inputText.getText().length() == 0) {
                    // Check and paste
                    String clipboardText = getClipboardText(getApplicationContext());
                    if (clipboardText.length() > 0) {
                        inputText.setText(clipboardText);
                        // Translate
                        new TranslateTask().execute(clipboardText);
                    }
                } else {
                    // Clean
                    shareButton.setVisibility(View.GONE);
                    copyButton.setVisibility(View.GONE);
                    speakInputButton.setVisibility(View.GONE);
                    speakOutputButton.setVisibility(View.GONE);
                    // Clearing the input fires the text watcher, which swaps the icon back to
                    // paste and hides the search button.
                    inputText.setText("");
                    outputText.setText("");
                    inputText.requestFocus();
                    if (imm != null) {
                        imm.showSoftInput(inputText, 0); // Open keyboard
                    }
                }
                break;
            }
            case R.id.btnVoiceSearch: {
                // Voice recognition
                startVoiceInput();
                break;
            }
            case R.id.btnSpeackInput:{
                speakText(0);
                break;
            }
            case R.id.btnCopy:{
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the output as plain text, then confirms with a toast.
                ClipData clip = ClipData.newPlainText("text label", outputText.getText().toString());
                clipboard.setPrimaryClip(clip);
                showToast(getResources().getString(R.string.copy));
                break;
            }
            case R.id.btnSpeackOutput:{
                speakText(1);
                break;
            }
            case R.id.btnShare:{
                String outputTextRaw = outputText.getText().toString();
                // Sharing is skipped when there is no output, and the chooser gets an empty title.
                if(outputTextRaw.length() > 0){
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, outputTextRaw);
                    startActivity(Intent.createChooser(sendIntent, ""));
                }
                break;
            }
            default:break;
        }
    }

    /**
     * Only the first string passed to execute is used. Each chunk's translation is published as
     * progress, so the output fills in step by step on the UI thread. The Boolean result is true
     * if any chunk gave non-empty text.
     */
    private class TranslateTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work. It clears the old result and hides
            // the result buttons, so they only come back when the translation succeeds, and the
            // search button, which comes back when it fails.
            hideKeyboard();
            // The search button is hidden here and comes back only in showFinishedState on
            // failure, or through the text watcher on the next edit.
            shareButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            speakInputButton.setVisibility(View.GONE);
            speakOutputButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            outputText.setText("");

            // Progress bar start
            progressBar.setVisibility(View.VISIBLE);

            // Increase search count
            ++searchCount;
            // Example: after the first show the counter is reset to 0, so the next check comes
            // after 20 more translations.
            if (searchCount >= 20) {
                showInterstitialIfReady();
                searchCount = 0;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            appendTranslation(values);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return translateChunks(strings);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showFinishedState(result);
        }

        /**
         * Runs on the background thread. Chunks are translated one after another in list order, so
         * the appended output keeps the input's order. Any exception ends the loop and returns
         * false, while chunks published before it stay on screen.
         */
        protected Boolean translateChunks(String... params) {
            Boolean result = false;
            try {
                String inputLang;
                String outputLang;
                if (langMode == 0) {
                    inputLang = AppPrefs.firstLangCode;
                    outputLang = AppPrefs.secondLangCode;
                } else {
                    inputLang = AppPrefs.secondLangCode;
                    outputLang = AppPrefs.firstLangCode;
                }

                List<String> chunks = splitIntoChunks(params[0]);
                for (String chunk : chunks) {
                    String resultText = Translator.translate(chunk, inputLang, outputLang);
                    // Empty translations are neither shown nor counted as success.
                    if (resultText.length() > 0) {
                        publishProgress(resultText);
                        result = true;
                    }
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        /**
         * Hides the progress bar. On success it shows share and copy, plus each speak button whose
         * language has speech: the source language through langMode and the target through its
         * opposite mode. On failure only the search button returns, so the user can retry.
         */
        protected void showFinishedState(Boolean result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
            if (result) {
                shareButton.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.VISIBLE);

                if(AppPrefs.isSpeechAvailable(langMode)){
                    speakInputButton.setVisibility(View.VISIBLE);
                }
                if(AppPrefs.isSpeechAvailable(AppPrefs.getOppositeMode(langMode))){
                    speakOutputButton.setVisibility(View.VISIBLE);
                }
            } else {
                searchButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Appends the chunk to the output already shown. If the input's first character equals its
         * own upper case, which holds for capitals and also for digits or punctuation, the first
         * character of the whole output is upper-cased. Example: input "Hello" with output "hola"
         * gives "Hola", while input "hello" leaves it alone.
         */
        protected void appendTranslation(String... params) {
            String resultText = params[0];
            if (resultText != null && resultText.length() > 0) {
                String translation = outputText.getText() + resultText;
                // To upper case
                String inputTextRaw = inputText.getText().toString();
                if (inputTextRaw.length() > 0 &&
                        inputTextRaw.substring(0, 1).toUpperCase(Locale.getDefault()).equals(inputTextRaw.substring(0, 1))) {
                    translation = Character.toString(translation.charAt(0)).toUpperCase(Locale.getDefault()) +
                            translation.substring(1);
                }
                outputText.setText(translation);
            }
        }
    }

    /**
     * Binds the views and sets the language labels from the stored mode. It hides the result
     * buttons and wires the listeners. It then handles a shared-text launch, shows at most one
     * prompt, sets up the drawer and finally handles a process-text launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        inputText = (EditText)findViewById(R.id.etInput);
        pasteButton = (ImageButton)findViewById(R.id.btnCleanPaste);
        voiceButton = (ImageButton)findViewById(R.id.btnVoiceSearch);
        speakInputButton = (ImageButton)findViewById(R.id.btnSpeackInput);
        outputText = (TextView)findViewById(R.id.etOutput);
        copyButton = (ImageButton)findViewById(R.id.btnCopy);
        speakOutputButton = (ImageButton)findViewById(R.id.btnSpeackOutput);
        shareButton = (ImageButton)findViewById(R.id.btnShare);
        searchButton = (ImageButton)findViewById(R.id.btnSearch);
        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        langFromLabel = (TextView)findViewById(R.id.tvlang1);
        langToLabel = (TextView)findViewById(R.id.tvlang2);
        swapButton = (ImageButton)findViewById(R.id.btnSwap);

        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation rotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
                swapButton.startAnimation(rotation);
                swapLanguages();
            }
        });

        // The whole switcher row does the same as the swap button: rotate the icon, then swap.
        LinearLayout llSwitcher = (LinearLayout)findViewById(R.id.llSwitcher);
        llSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation rotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
                swapButton.startAnimation(rotation);
                swapLanguages();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        langMode = AppPrefs.getLangMode(getApplicationContext());
        if(langMode == 0){
            langFromLabel.setText(AppPrefs.firstLangName);
            langToLabel.setText(AppPrefs.secondLangName);
        }
        else {
            langFromLabel.setText(AppPrefs.secondLangName);
            langToLabel.setText(AppPrefs.firstLangName);
        }

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        copyButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        speakInputButton.setVisibility(View.GONE);
        speakOutputButton.setVisibility(View.GONE);

        copyButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        speakInputButton.setOnClickListener(this);
        speakOutputButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        adView = (AdView) findViewById(R.id.adView);

        // Fires on programmatic setText too, so paste, clean and incoming text all update the icon
        // and the search button.
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(inputText.getText().toString().length() == 0){
                    pasteButton.setImageResource(R.drawable.ic_paste);
                    searchButton.setVisibility(View.GONE);
                } else {
                    pasteButton.setImageResource(R.drawable.ic_highligh);
                    searchButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        inputText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Translate
                    String inputTextRaw = inputText.getText().toString();
                    if (inputTextRaw.length() != 0) {
                        new TranslateTask().execute(inputTextRaw);
                    }
                    return true;
                }
                return false;
            }
        });

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only plain-text shares are handled; other types open the screen with no input.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendIntent(intent);
            }
        }

        // Rate dialog
        if(!AppPrefs.isRateDone(getApplicationContext())){
            if (shouldShowRatePrompt()) {
                showRateDialog();
            }
        }
        else {
            // Offer ad removal if not yet answered
            if(!AppPrefs.isAdsOfferDone(this)){
                showRemoveAdsDialog();
            }
        }

        // Drawer menu
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState aligns the toolbar's drawer icon with the drawer's current open or closed
        // state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The activity handles drawer picks in onNavigationItemSelected. The process-text call
        // that follows runs after all views are bound, since it writes to inputText and starts a
        // translation.
        navigationView.setNavigationItemSelectedListener(this);

        // Process text
        handleProcessText();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared before loadAds so speech requested after a restart can play. Every start
        // rebuilds the interstitial and requests a new banner.
        stopped = false;
        loadAds();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is stopped at once. A fetch already running still finishes, but the stopped
        // check keeps it from playing.
        stopped = true;
        SpeechPlayer.getInstance(this).stop();
    }
}
