/*
 * Keeps one process-wide MediaPlayer that plays each clip from a single cache file, which is
 * rewritten for every clip. play() always stops and releases the current player first, so a new
 * clip cuts off the old one, and a null clip, as fetchSpeech gives on failure, only stops
 * playback. Both methods lock the instance, so whoever holds that lock holds off play and stop.
 */
package com.altefen.translator;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/** Plays fetched speech on the music stream, one clip at a time, for the whole app. */
public class SpeechPlayer {
    private static SpeechPlayer instance;
    private final File speechFile;
    private MediaPlayer player;

    private SpeechPlayer(Context context) {
        speechFile = new File(context.getCacheDir(), "speech");
    }

    public static synchronized SpeechPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechPlayer(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void play(byte[] audio) {
        stop();
        if (audio == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(speechFile);
            try {
                out.write(audio);
            } finally {
                out.close();
            }
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(speechFile.getPath());
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure after the player was created releases it, so no half-prepared player stays
            // in the field.
            stop();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
