/*
 * Replacement for Fast Android Networking's request: a POST of a JSON array, sent asynchronously
 * by OkHttp; onResponse gets the body of a 2xx answer, onError the status of any other.
 */
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONArray;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Request request;

    ANRequest(PostRequestBuilder builder) {
        request = new Request.Builder()
                .url(builder.url)
                .headers(builder.headers.build())
                .post(RequestBody.create(builder.body, JSON))
                .build();
    }

    public void getAsString(StringRequestListener listener) {
        // Callbacks run on an OkHttp worker thread here, whereas Fast Android Networking delivers
        // them on the main thread by default.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        listener.onResponse(r.body().string());
                    } else {
                        listener.onError(new ANError(r.code(), null));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(new ANError(0, e));
            }
        });
    }

    public static class PostRequestBuilder {
        private final String url;
        private final Headers.Builder headers = new Headers.Builder();
        private String body = "";

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.add(key, value);
            return this;
        }

        public PostRequestBuilder addJSONArrayBody(JSONArray jsonArray) {
            body = jsonArray.toString();
            return this;
        }

        /**
         * The priority is ignored here, whereas Fast Android Networking uses it to order its
         * queued requests.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
