package com.pelmelix.zy.truckbroker.service;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.hdgq.locationlib.entity.ShippingNoteInfo;

import java.util.HashMap;

/**
 * Starts the position upload to the ministry's platform with what the Intent carries, and stops
 * it when the service is destroyed.
 */
public class PositionService extends Service {
    public static Application app;
    // andriodAppId, andriodAppSecurity, andriodEnterpriseSenderCode, environment
    public static HashMap<String, String> authData = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        app = getApplication();
        MotUploadUtils.getInstance().initSdk();
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        authData = (HashMap<String, String>) intent.getSerializableExtra("authData");
        Utils.setShareSettingBool("need_call_send", intent.getBooleanExtra("need_call_send", true));
        String[] numbers = intent.getStringArrayExtra("shippingNoteNumbers");
        ShippingNoteInfo[] orders = new ShippingNoteInfo[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            orders[i] = new ShippingNoteInfo();
            orders[i].setShippingNoteNumber(numbers[i]);
        }
        MotUploadUtils.getInstance().send(intent.getStringExtra("vehicleNum"),
                intent.getStringExtra("driverName"), intent.getStringExtra("remark"), orders,
                intent.getLongExtra("interval", 500));
        // A restarted service gets the same Intent again and resumes from the saved interval.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        MotUploadUtils.getInstance().onDestory();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
