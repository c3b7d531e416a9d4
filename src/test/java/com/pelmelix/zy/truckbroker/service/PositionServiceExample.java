/*
 * Turns a Properties set into the Intent that PositionService reads. Run as a Robolectric test, it
 * feeds the service the JVM's system properties, and PositionServiceTest reuses intent() to build
 * its services.
 */
package com.pelmelix.zy.truckbroker.service;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric hosts PositionService in place of a device. It builds the Intent from
 * -D properties, starts the service, runs the main looper for -Dseconds of Robolectric's clock,
 * then destroys the service. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionServiceExample {
    /**
     * These keys are copied into the authData map and match those PositionService's authData
     * holds; a missing property puts a null value.
     */
    static final String[] AUTH_KEYS = {
            "andriodAppId", "andriodAppSecurity", "andriodEnterpriseSenderCode", "environment"};

    static Intent intent(Properties values) {
        HashMap<String, String> authData = new HashMap<>();
        for (String key : AUTH_KEYS) {
            authData.put(key, values.getProperty(key));
        }
        Intent intent = new Intent()
                .putExtra("authData", authData)
                .putExtra("shippingNoteNumbers",
                        values.getProperty("shippingNoteNumbers", "").split(","));
        for (String key : new String[]{"vehicleNum", "driverName", "remark"}) {
            intent.putExtra(key, values.getProperty(key));
        }
        // An absent need_call_send or interval is left off the Intent, so PositionService falls
        // back to true and 500.
        if (values.getProperty("need_call_send") != null) {
            intent.putExtra("need_call_send", Boolean.parseBoolean(values.getProperty("need_call_send")));
        }
        if (values.getProperty("interval") != null) {
            // A non-numeric interval throws NumberFormatException here.
            intent.putExtra("interval", Long.parseLong(values.getProperty("interval")));
        }
        return intent;
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ServiceController<PositionService> service = Robolectric
                .buildService(PositionService.class, intent(System.getProperties()))
                .create().startCommand(0, 1);
        // Advances Robolectric's clock by -Dseconds, 300 by default, and runs each task that falls
        // due.
        ShadowLooper.idleMainLooper(Long.getLong("seconds", 300), TimeUnit.SECONDS);
        service.destroy();
    }
}
