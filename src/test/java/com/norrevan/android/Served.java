package com.norrevan.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrevan.android.config.Constants;
import com.norrevan.android.utils.CommonTools;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Test helpers for the tests that talk to the replacement shop server (com.norrevan.server.ShopServer). */
public class Served {

    /** Logs the user in on the server, as the login form posts, and keeps its token as the login screen does. */
    public static void logIn(String username, String password) throws Exception {
        FormBody form = new FormBody.Builder().add("username", username).add("password", password).add("login", "1").build();
        String body = new OkHttpClient().newCall(new Request.Builder().url(Constants.LOGIN_URL).post(form).build())
                .execute().body().string();
        // The answer's "info" field is itself a parameter string, parsed into a map from which
        // only the token is read.
        Map<String, String> info = CommonTools.parseParam(new JSONObject(body).getString("info"));
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        app.__set_token(info.get("token"));
        // Runs only after the token is set on the application.
        app.__save_login_info();
    }

    /**
     * Runs the main looper, letting the clock go on as it waits, until done holds: the server's answers
     * arrive on other threads (OkHttp's, Picasso's delayed batches).
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Ten seconds of real time at most; each pass advances the paused main looper by 20 ms and
        // then sleeps 20 ms, so work posted with a delay runs and the other threads get real time
        // to answer.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
