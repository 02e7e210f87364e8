/*
 * Posts login and logout notices as JSON through one shared OkHttp client. Posts are queued and
 * return at once. Each response's Set-Cookie value is kept in session and sent as the cookie
 * header on later posts until clear resets it.
 */
package com.utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClientUtil {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static OkHttpClient client = new OkHttpClient();

    private static volatile String session = null;

    public static void login(String userId) {
        try {
            // For userId 42, the body is {"userId":42}.
            post(Const.SERVER + "/smb/SysUserRecord/login.json", "{\"userId\":" + userId + "}");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logout() {
        try {
            post(Const.SERVER + "/smb/SysUserRecord/logout.json", "{}");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void post(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = null;

        Request.Builder build = new Request.Builder();
        if (session == null) {
            request= build.url(url)
                    .post(body)
                    .build();

        } else {
            request = build.addHeader("cookie", session)
                    .url(url)
                    .post(body)
                    .build();
        }

        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            // A failed request leaves session unchanged and is not reported to the caller.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every response replaces session. If the header is absent, session becomes null,
                // and the next post goes out without a cookie.
                session = response.header("Set-Cookie");
                response.close();
            }
        });
    }

    public static void clear(){
        session = null;
    }
}
