/*
 * Drives PositionService under Robolectric and checks the upload schedule by counting log lines.
 * start() builds each service through PositionServiceExample.intent, idle() advances the main
 * looper's clock, and saveInterval() seeds the saved interval beforehand. Authorisation and note
 * reports are cleared before each test.
 */
package com.pelmelix.zy.truckbroker.service;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;

import com.hdgq.locationlib.LocationOpenApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PositionServiceTest {
    // What MotUploadUtils logs each time sendLocation runs.
    private static final String SEND_LOCATION = "sendLocation needCallSend";

    // MotUploadUtils and the stand-in keep static state, which outlives a test in the sandbox.
    @Before
    public void forgetAuthAndReports() throws Exception {
        staticField(MotUploadUtils.class, "isAuth").set(null, false);
        staticField(LocationOpenApi.class, "authorised").set(null, false);
        ((Map<?, ?>) staticField(LocationOpenApi.class, "lastReports").get(null)).clear();
    }

    @After
    public void stop() {
        // Runs the upload helper's teardown for services a test left undestroyed.
        MotUploadUtils.getInstance().onDestory();
    }

    @Test
    public void reportsAtThePlatformsIntervalAfterStartingTheNotes() {
        start();
        idle(1000);
        assertEquals(1, count("888884 , call start now"));
        assertEquals(0, count("report at"));
        idle(60_000);
        assertEquals(1, count("report at"));
        idle(60_000);
        assertEquals(2, count("report at"));
        // The platform's 60 s interval is expected to be saved under "interval" in the upload
        // preferences.
        assertEquals(LocationOpenApi.INTERVAL, uploadSettings().getLong("interval", 0));
    }

    @Test
    public void destroyingTheServiceOrNeedCallSendFalseSendsNothing() {
        ServiceController<PositionService> service = start();
        idle(61_000);
        service.destroy();
        // After the one report at 60 500 and a destroy, 300 s more brings no further report.
        idle(300_000);
        assertEquals(1, count("report at"));
        start("need_call_send", "false");
        idle(300_000);
        assertEquals(1, count("report at"));
    }

    @Test
    public void firstWaitIsTheSavedIntervalLessTheTimeSinceSaving() {
        // A 30 s interval saved 12 s ago leaves an 18 s first wait: no send at 17 s, one at 18 s.
        saveInterval(30_000, 12_000);
        ServiceController<PositionService> service = start();
        idle(17_000);
        assertEquals(0, count(SEND_LOCATION));
        idle(1000);
        assertEquals(1, count(SEND_LOCATION));
        service.destroy();
        // Saved 60 s ago, the interval has already passed, so the send lands 190 to 210 ms after
        // start.
        saveInterval(30_000, 60_000);
        start();
        idle(190);
        assertEquals(1, count(SEND_LOCATION));
        idle(20);
        assertEquals(2, count(SEND_LOCATION));
    }

    @Test
    public void authFailsWith100014IsNotRetried() {
        // An empty appSecurity makes auth answer 100014.
        start("andriodAppSecurity", "");
        idle(1000_000);
        assertEquals(1, count("errorCode=100014"));
        assertEquals(0, count(SEND_LOCATION));
    }

    @Test
    public void otherAuthFailuresAreRetriedThrough888888Until30() {
        // An unknown environment answers 100001, giving 30 attempts, 29 of them retries after
        // 888888.
        start("environment", "test");
        idle(1000_000);
        assertEquals(30, count("errorCode=100001"));
        assertEquals(29, count("status 888888 , call auth now"));
    }

    @Test
    public void tooSoonWaitsThePlatformsTimePlus10Seconds() {
        ServiceController<PositionService> service = start();
        idle(1000); // the notes are started at 500 ms, so the platform takes the next at 60 500
        service.destroy();
        saveInterval(30_000, 60_000);
        start(); // sends at 1 200 ms
        // The platform answers 100026 with 59 300 ms left, and adding 10 s puts the retry at 70
        // 500, after 70 400 and before 70 600.
        idle(69_400);
        assertEquals(1, count("status 100026"));
        assertEquals(0, count("report at"));
        idle(200);
        assertEquals(1, count("report at"));
    }

    @Test
    public void otherSendErrorsAreRetriedEvery10SecondsUntil30() {
        // An empty driverName makes every send answer 100002: 11 sends by 100 600 ms and 30 in
        // all.
        start("driverName", "");
        idle(100_600);
        assertEquals(11, count(SEND_LOCATION));
        idle(1000_000);
        assertEquals(30, count(SEND_LOCATION));
    }

    @Test
    public void restartsAndSecondStartsLeaveOneReportPerInterval() {
        ServiceController<PositionService> service = start();
        idle(1000);
        service.destroy();
        // The destroyed service's pending send must not fire.
        idle(120_000);
        assertEquals(1, count(SEND_LOCATION));
        start().destroy();
        idle(10_000);
        service = start(); // within the saved 60 s interval
        idle(10_000);
        // A second start command on the running service must not add a second schedule.
        service.startCommand(0, 2);
        idle(290_000);
        assertEquals(4, count("report at"));
        assertEquals(5, count(SEND_LOCATION));
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Builds a service from defaults plus name/value override pairs such as ("driverName", "");
     * andriodAppId stays unset, and an odd count of overrides throws.
     */
    private static ServiceController<PositionService> start(String... overrides) {
        Properties values = new Properties();
        values.setProperty("vehicleNum", "V12345");
        values.setProperty("driverName", "Zhang");
        values.setProperty("shippingNoteNumbers", "SN001");
        values.setProperty("andriodAppSecurity", "secret");
        values.setProperty("andriodEnterpriseSenderCode", "E001");
        values.setProperty("environment", "debug");
        for (int i = 0; i < overrides.length; i += 2) {
            values.setProperty(overrides[i], overrides[i + 1]);
        }
        return Robolectric.buildService(PositionService.class,
                PositionServiceExample.intent(values)).create().startCommand(0, 1);
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Counts the log messages so far that contain text.
     */
    private static long count(String text) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(text)).count();
    }

    private static SharedPreferences uploadSettings() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("motupload-settiong", Activity.MODE_PRIVATE);
    }

    /**
     * Dates the saved interval savedAgo ms before now on the wall clock, and commit writes it
     * before start() reads it.
     */
    private static void saveInterval(long interval, long savedAgo) {
        uploadSettings().edit().putLong("interval", interval)
                .putLong("intervalSaveTime", System.currentTimeMillis() - savedAgo).commit();
    }
}
