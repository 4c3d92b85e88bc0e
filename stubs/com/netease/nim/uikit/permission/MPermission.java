// Stand-in for the Netease UI kit's permission helper: checks and asks for the permissions through the
// platform, then calls the activity's method annotated for the request code (granted, denied or never
// ask again).
package com.netease.nim.uikit.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.netease.nim.uikit.permission.annotation.OnMPermissionDenied;
import com.netease.nim.uikit.permission.annotation.OnMPermissionGranted;
import com.netease.nim.uikit.permission.annotation.OnMPermissionNeverAskAgain;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MPermission {
    private static final String TAG = "MPermission";

    private final Activity activity;
    private int requestCode;
    private String[] permissions = new String[0];

    private MPermission(Activity activity) {
        this.activity = activity;
    }

    public static MPermission with(Activity activity) {
        return new MPermission(activity);
    }

    public MPermission setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MPermission permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /** Calls the granted method at once when nothing is missing, else asks the platform for the rest. */
    public void request() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            call(activity, OnMPermissionGranted.class, requestCode);
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        boolean denied = grantResults.length == 0;
        boolean neverAskAgain = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                neverAskAgain |= !activity.shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        if (!denied) {
            call(activity, OnMPermissionGranted.class, requestCode);
        } else if (!(neverAskAgain && call(activity, OnMPermissionNeverAskAgain.class, requestCode))) {
            call(activity, OnMPermissionDenied.class, requestCode);
        }
    }

    public static void printMPermissionResult(boolean preRequest, Activity activity, String[] permissions) {
        for (String permission : permissions) {
            boolean granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, (preRequest ? "before" : "after") + " request: " + permission + (granted ? " granted" : " denied"));
        }
    }

    /** Calls the activity's method carrying the annotation for requestCode; false when there is none. */
    private static boolean call(Activity activity, Class<? extends Annotation> type, int requestCode) {
        for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Annotation annotation = method.getAnnotation(type);
                if (annotation != null && codeOf(annotation) == requestCode) {
                    try {
                        method.setAccessible(true);
                        method.invoke(activity);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private static int codeOf(Annotation annotation) {
        if (annotation instanceof OnMPermissionGranted) {
            return ((OnMPermissionGranted) annotation).value();
        }
        if (annotation instanceof OnMPermissionDenied) {
            return ((OnMPermissionDenied) annotation).value();
        }
        return ((OnMPermissionNeverAskAgain) annotation).value();
    }
}
