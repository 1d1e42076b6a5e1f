package com.altefen.translator;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the online translation service for translations and for speech. Its address is the
 * system property "translator.url", the public service by default.
 */
public class Translator {
    /**
     * Read on each request, so a test can point Translator at a local server after the class has
     * loaded.
     */
    private static String serviceUrl() {
        return System.getProperty("translator.url", "https://translate.googleapis.com");
    }

    private static byte[] get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl() + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            // Any answer but 200, such as 413 for an over-long text, becomes an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Translation service answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** Returns the text translated; the answer is a JSON array whose first item holds the translated sentences. */
    public static String translate(String text, String fromCode, String toCode) throws Exception {
        // Only the text is URL-encoded; the language codes go in as they are.
        String answer = new String(get("/translate_a/single?client=gtx&dt=t&sl=" + fromCode + "&tl=" + toCode
                + "&q=" + URLEncoder.encode(text, "UTF-8")), "UTF-8");
        // Each sentence item is an array that starts with its translation, e.g. [[["hola
        // mundo","hello world"]],null,"en"] gives "hola mundo".
        JSONArray sentences = new JSONArray(answer).getJSONArray(0);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < sentences.length(); i++) {
            // Sentence translations are joined with nothing between them.
            result.append(sentences.getJSONArray(i).getString(0));
        }
        return result.toString();
    }

    /** Returns the text spoken in the given language as audio, or null when the service fails. */
    public static byte[] fetchSpeech(String langCode, String text) {
        try {
            return get("/translate_tts?client=gtx&ie=UTF-8&tl=" + langCode + "&q=" + URLEncoder.encode(text, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
