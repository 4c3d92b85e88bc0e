/*
 * Static helpers for toasts, opening the web screens, parsing query strings, package and process
 * checks, reading text files and speaking text aloud. They keep no state between calls, except
 * that each TextToSpeech engine made by play_YZSTTS lives until it shuts itself down.
 */
package com.norrevan.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import com.norrevan.android.ui.FullwebActivity;
import com.norrevan.android.ui.WebviewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers shared by the screens, the web bridge and the services.
 */
public class CommonTools {

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Splits "k=v&k=v" into a map; a pair without "=" gets an empty value, later keys win.
     */
    public static Map<String, String> parseParam(String params) {
        // A null input gives an empty map, not null.
        Map<String, String> map = new HashMap<String, String>();
        if (params == null) {
            return map;
        }
        for (String pair : params.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            // Only the first "=" splits, so "a=1&b&a=2&&c=x=y" gives a=2, b="" and c="x=y", and
            // the empty pair is skipped.
            int i = pair.indexOf('=');
            if (i < 0) {
                map.put(pair, "");
            } else {
                map.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return map;
    }

    public static void openWebview(Context context, String url) {
        // The title bar is shown by default.
        openWebview(context, url, false);
    }

    public static void openWebview(Context context, String url, boolean hideTitleBar) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("hideTitleBar", hideTitleBar);
        start(context, intent);
    }

    public static void openWindowFull(Context context, String url) {
        Intent intent = new Intent(context, FullwebActivity.class);
        intent.putExtra("url", url);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context, such as a service or the application,
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * True when a task of the given package is running.
     */
    public static boolean isRun(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks at most 100 tasks; since API 21 getRunningTasks may list only the caller's own
        // tasks, so another package can be reported as not running.
        for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(100)) {
            if ((task.topActivity != null && packageName.equals(task.topActivity.getPackageName()))
                    || (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName()))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(200)) {
            // Matches the fully qualified class name exactly, among at most 200 running services.
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Digits only (no sign, no point), at least one.
     */
    public static boolean isNumeric(String str) {
        // Example: "007" is true, while "-7", "1.5" and "" are false.
        return str != null && str.matches("[0-9]+");
    }

    /** Reads a file of the assets as UTF-8 text. */
    public static String readFile(String assetPath, Context context) throws IOException {
        return read(context.getAssets().open(assetPath));
    }

    /** Reads a file of the app's files folder as UTF-8 text; "" when it is missing. */
    public static String readLocalFile(String name, Context context) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it gives ""
            // just as any other read error does.
            return read(context.openFileInput(name));
        } catch (IOException e) {
            return "";
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4 KB chunks and decodes only after all bytes are read, so multi-byte UTF-8
            // characters split across chunk edges stay intact.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Closes the stream even when reading fails.
            in.close();
        }
    }

    /**
     * Speaks the text through the platform's TextToSpeech: an engine per text, spoken once it is
     * ready and shut down when done.
     */
    public static void play_YZSTTS(Context context, final String text) {
        // A one-slot array lets the init callback reach the engine that is being constructed,
        // which a captured local variable could not hold.
        final TextToSpeech[] holder = new TextToSpeech[1];
        // The application context keeps the engine from being tied to a screen that may close
        // before the speech ends.
        holder[0] = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                final TextToSpeech tts = holder[0];
                if (status != TextToSpeech.SUCCESS) {
                    tts.shutdown();
                    return;
                }
                tts.setLanguage(Locale.CHINA);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String id) {
                    }

                    @Override
                    public void onDone(String id) {
                        // Each engine shuts itself down after its one utterance, whether it
                        // finished or failed.
                        tts.shutdown();
                    }

                    @Override
                    public void onError(String id) {
                        tts.shutdown();
                    }
                });
                // The utterance id "yzs" is what makes the engine call onDone and onError;
                // QUEUE_ADD places the text after any speech already queued.
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, "yzs");
            }
        });
    }
}
