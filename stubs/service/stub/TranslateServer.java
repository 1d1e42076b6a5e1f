// Stand-in for the online translation and speech service that Translator asks, for the tests and
// the README's start command: it listens on a free loopback port and answers Translator's two
// requests. Translations go word by word through words.tsv beside this file, both ways, in lower
// case; unknown words and everything between words pass through unchanged. A text of over 500
// characters is refused, as a service's limit would. Speech is a WAV tone whose length follows the
// text and whose pitch follows the language.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslateServer {
    private static final Pattern WORD = Pattern.compile("\\p{L}+");
    private final Map<String, String> words = new HashMap<>();
    private final HttpServer server;

    public TranslateServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/service/stub/words.tsv"))) {
            String[] pair = line.split("\t");
            words.put("en:" + pair[0], pair[1]);
            words.put("es:" + pair[1], pair[0]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/translate_a/single", exchange -> {
            Map<String, String> query = query(exchange);
            if (query.get("q").length() > 500) {
                exchange.sendResponseHeaders(413, -1);
                exchange.close();
                return;
            }
            // Only sl sets the direction; tl is ignored here, unlike the real service.
            String text = translate(query.get("q"), query.get("sl"));
            String json = "[[[" + quote(text) + "," + quote(query.get("q")) + "]],null," + quote(query.get("sl")) + "]";
            send(exchange, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/translate_tts", exchange -> {
            Map<String, String> query = query(exchange);
            send(exchange, wav(query.get("q").length(), 8 + Math.floorMod(query.get("tl").hashCode(), 8)));
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String translate(String text, String from) {
        Matcher m = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String word = m.group();
            String found = words.get(from + ":" + word.toLowerCase(Locale.ROOT));
            m.appendReplacement(out, Matcher.quoteReplacement(found != null ? found : word));
        }
        m.appendTail(out);
        return out.toString();
    }

    // 8 kHz, 8-bit mono: a square tone of 60 ms for each character, one wave every period samples.
    private static byte[] wav(int chars, int period) {
        int samples = chars * 480;
        byte[] wav = new byte[44 + samples];
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (i % period < period / 2 ? 0x40 : 0xC0));
        }
        return wav;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        for (String part : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = part.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\t", "\\t") + "\"";
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
