/*
 * Stand-in for the transport ministry's location SDK and its platform: the SDK is served by no
 * registry and the platform can't be reached here. It keeps the platform's state in memory and
 * applies its rules: authorisation, starting shipping notes, and one report per note no sooner
 * than the platform's interval. Time is SystemClock's, the clock Android's Handler runs on.
 */
package com.hdgq.locationlib;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.hdgq.locationlib.listener.OnResultListener;
import com.hdgq.locationlib.listener.OnSendResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationOpenApi {
    // The report interval the platform answers, in ms.
    public static final long INTERVAL = 60 * 1000;
    private static final String TAG = "LocationOpenApi";
    private static boolean authorised = false;
    // Shipping note number -> time of its last report; a started note counts as reported.
    private static final Map<String, Long> lastReports = new HashMap<>();

    // Nothing to set up: the platform's state lives in this class.
    public static void init(Context context) {
    }

    public static void auth(Context context, String appId, String appSecurity,
                            String enterpriseSenderCode, String environment,
                            OnResultListener listener) {
        authorised = false;
        if (TextUtils.isEmpty(appSecurity) || TextUtils.isEmpty(enterpriseSenderCode)) {
            listener.onFailure("100014", "appSecurity and enterpriseSenderCode are required");
        } else if (!"debug".equals(environment) && !"release".equals(environment)) {
            listener.onFailure("100001", "unknown environment: " + environment);
        } else {
            authorised = true;
            listener.onSuccess(new ArrayList<>());
        }
    }

    public static void start(Context context, String vehicleNumber, String driverName,
                             String remark, ShippingNoteInfo[] notes, OnResultListener listener) {
        if (!authorised) {
            listener.onFailure("888888", "not authorised");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        for (ShippingNoteInfo note : notes) {
            lastReports.put(note.getShippingNoteNumber(), now);
            note.setInterval(INTERVAL);
        }
        listener.onSuccess(Arrays.asList(notes));
    }

    public static void send(Context context, String vehicleNumber, String driverName,
                            String remark, ShippingNoteInfo[] notes,
                            OnSendResultListener listener) {
        List<ShippingNoteInfo> list = Arrays.asList(notes);
        if (!authorised) {
            listener.onFailure("888888", "not authorised", list);
            return;
        }
        if (TextUtils.isEmpty(vehicleNumber) || TextUtils.isEmpty(driverName)) {
            listener.onFailure("100002", "vehicleNumber and driverName are required", list);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long wait = 0;
        for (ShippingNoteInfo note : notes) {
            Long last = lastReports.get(note.getShippingNoteNumber());
            if (last == null) {
                listener.onFailure("888884", "not started: " + note.getShippingNoteNumber(), list);
                return;
            }
            wait = Math.max(wait, last + INTERVAL - now);
        }
        if (wait > 0) {
            for (ShippingNoteInfo note : notes) {
                note.setInterval(wait);
            }
            listener.onFailure("100026", "reported too soon", list);
            return;
        }
        StringBuilder numbers = new StringBuilder();
        for (ShippingNoteInfo note : notes) {
            lastReports.put(note.getShippingNoteNumber(), now);
            note.setInterval(INTERVAL);
            numbers.append(' ').append(note.getShippingNoteNumber());
        }
        Log.i(TAG, "report at " + now + " ms: vehicle=" + vehicleNumber + " driver=" + driverName
                + " remark=" + remark + " notes:" + numbers);
        listener.onSuccess(list);
    }
}
