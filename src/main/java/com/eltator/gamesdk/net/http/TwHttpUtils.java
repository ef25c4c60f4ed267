/*
 * Sends URL-encoded form POSTs to the address in BASE_URL and hands the reply to a CallBackAdapter
 * on the main thread. A caller takes the shared instance, starts a PostFormRequest with
 * postBASE_URL, adds fields, then calls build to encode them and execute to send them. execute
 * runs the request on the instance's cached thread pool. Through a main-looper Handler it passes
 * back either the raw body, which CallBackAdapter.onResponse parses, or an IOException's text,
 * which goes to onError with ERROR_NO_RESPONSE.
 */
package com.eltator.gamesdk.net.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Form POSTs to the SDK's server, sent on a background thread; the answer reaches the callback on
 * the main thread.
 */
public class TwHttpUtils {
    /**
     * The SDK server's address. The game sets it, as it sets TwBaseInfo.gAppId.
     */
    public static String BASE_URL;

    private static TwHttpUtils instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized TwHttpUtils getInstance() {
        if (instance == null) {
            instance = new TwHttpUtils();
        }
        return instance;
    }

    public PostFormRequest postBASE_URL() {
        // BASE_URL is read when the request is created, so a later change does not affect requests
        // already started.
        return new PostFormRequest(BASE_URL);
    }

    public class PostFormRequest {
        private final String url;
        /**
         * LinkedHashMap keeps insertion order, so fields go out in the order they were added;
         * adding a key again replaces its value but keeps its first position.
         */
        private final Map<String, String> params = new LinkedHashMap<>();
        private String body;

        PostFormRequest(String url) {
            this.url = url;
        }

        public PostFormRequest addDo(String value) {
            return addParams("do", value);
        }

        public PostFormRequest addParams(String key, String value) {
            params.put(key, value);
            return this;
        }

        /**
         * Must run after the last addParams and before execute, since only build sets body and
         * post() writes body as it stands. For do=getEventInfo and appid=10001 the body is
         * do=getEventInfo&appid=10001. A null value gives key=, and URLEncoder turns a space into
         * +.
         */
        public PostFormRequest build() {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                String value = param.getValue() == null ? "" : param.getValue();
                form.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
            body = form.toString();
            return this;
        }

        public <T> void execute(final CallBackAdapter<T> callback) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Posting through the main looper puts both callbacks on the main thread,
                    // whichever pool thread ran the request.
                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                    try {
                        final String response = post();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(response);
                            }
                        });
                    } catch (final IOException e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(CallBackAdapter.ERROR_NO_RESPONSE, e.toString());
                            }
                        });
                    }
                }
            });
        }

        private String post() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Any status other than 200, for example 404, becomes IOException("HTTP 404"), so
                // onError gets -1 and "java.io.IOException: HTTP 404".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    // The body is decoded as UTF-8, whatever charset the server names.
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
