/*
 * Keeps a vehicle's shipping orders reporting location through LocationOpenApi by rescheduling one
 * Runnable on a main-looper Handler. A caller runs initSdk, then send, which stores vehicle,
 * driver, remark and orders and either authorises first or schedules directly; each scheduled run
 * calls sendLocation, whose result callbacks pick the next delay and schedule again. All
 * scheduling goes through sendTimeOut, and both it and sendLocation stop when the shared setting
 * need_call_send is false. The delay returned by the server is saved to preferences with its save
 * time, so a later send waits only for the remainder. onDestory halts the loop and clears the
 * retry counters.
 */
package com.pelmelix.zy.truckbroker.service;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.hdgq.locationlib.LocationOpenApi;
import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.hdgq.locationlib.listener.OnResultListener;
import com.hdgq.locationlib.listener.OnSendResultListener;

import java.util.Date;
import java.util.List;

public class MotUploadUtils {
    private static volatile MotUploadUtils instance = null;
    /**
     * Cap applied separately to the auth, start and generic send failure counters; once a counter
     * reaches it, that failure path stops rescheduling.
     */
    private static int MAX_RETRY_TIMES = 30;
    private static String packageName = "";

    // 是否已经授权
    private static boolean isAuth = false;
    //订单
    private static volatile ShippingNoteInfo[] mOrderArray = null;
    // 发送交给handler处理
    private static volatile Handler mHandler = null;
    // 通知线程停止，
    private static boolean isStop = false;
    // 重试次数
    private static int authRetryTimes = 0;//授权
    private static int startRetryTimes = 0;//开始位置
    private static int sendRetryTimes = 0;//发送定位
    /**
     * Counts 100026 failures and lengthens each retry delay by 10 s per count; unlike the other
     * counters it has no cap and is cleared only by onDestory.
     */
    private static int intervalRetryTimes = 0;//Interval错误
    private static long interval = 31 * 1000;
    SharedPreferences mPreferences;
    SharedPreferences.Editor mPreferencesEditor;
    final String TAG = "MotUploadUtils";
    // 参考接口参数
    private String mVehicleNum = "";
    private String mDriverName = "";
    private String mRemark = "";
    /**
     * Delay in milliseconds before the next scheduled sendLocation; each callback overwrites it
     * just before calling sendTimeOut, which reads it.
     */
    private long mInterval = 500;

    private MotUploadUtils() {
    }

    /**
     * Double-checked locking on the volatile instance; packageName is captured on first creation,
     * so PositionService.app must already be set by then.
     */
    public static MotUploadUtils getInstance() {
        if (instance == null) {
            synchronized (MotUploadUtils.class) {
                if (instance == null) {
                    instance = new MotUploadUtils();
                    packageName = PositionService.app.getPackageName();
                }
            }
        }
        return instance;
    }

    // 初始化sdk
    public void initSdk() {
        // Must run before send: getInterval and saveInterval use these preference handles, and
        // while they are null their exceptions are caught, so saved delays are neither read nor
        // written.
        try {
            mPreferences = PositionService.app.getSharedPreferences(
                    "motupload-settiong", Activity.MODE_PRIVATE);
            mPreferencesEditor = mPreferences.edit();
            LocationOpenApi.init(PositionService.app);

            Log.e(TAG, "国家部委SDK初始化成功");
        } catch (Exception e) {
            Log.e(TAG, "国家部委SDK初始化失败");
        }
    }

    //授权
    public void authSdk() {
        // A missing or empty andriodAppId falls back to the package name captured in getInstance.
        String appId = PositionService.authData.get("andriodAppId");

        if (TextUtils.isEmpty(appId)) {
            appId = packageName;
        }
        LocationOpenApi.auth(PositionService.app,
                appId,
                PositionService.authData.get("andriodAppSecurity"),
                PositionService.authData.get("andriodEnterpriseSenderCode"),
                PositionService.authData.get("environment"),
                new OnResultListener() {
                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        isAuth = false;
                        //授权次数达到最大或者错误码为100014时不再重试
                        authRetryTimes++;
                        // Retries stop once 30 failures are counted or on code 100014; the retry
                        // posts sendLocation after 5 s through sendTimeOut rather than calling
                        // auth again.
                        if (authRetryTimes < MAX_RETRY_TIMES) {
                            if (!"100014".equals(errorCode)) {
                                mInterval = 5000;
                                sendTimeOut();
                            }

                        }
                        String logMsg = "部委SDK授权失败：errorCode=" + errorCode
                                + "，errorMsg=" + errorMsg;
                        Log.e(TAG, logMsg);
                    }

                    @Override
                    public void onSuccess(List<ShippingNoteInfo> list) {
                        // Success clears the auth failure count and starts the send loop with
                        // whatever mInterval currently holds.
                        authRetryTimes = 0;
                        isAuth = true;
                        String logMsg = "部委SDK授权成功";
                        Log.e(TAG, logMsg);
                        sendTimeOut();
                    }
                });
    }

    public void send(String vehicleNum, String driverName, String remark, ShippingNoteInfo[] orders, long interval) {

        try {
            this.mVehicleNum = vehicleNum;
            this.mDriverName = driverName;
            this.mRemark = remark;
            this.mOrderArray = orders;
            // Replaces the caller's delay with what remains of the last saved interval, so
            // repeated send calls wait out that remainder instead of reporting at once.
            this.mInterval = getInterval(interval);
            isStop = false;

            // Drops a run pending from an earlier call before a new one is scheduled.
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            if (isAuth == false) {
                // 发送前授权，确保一直在走错误码重试机制
                authSdk();
            } else {
                sendTimeOut();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MINISTRY_SDK", "init fail, error=[{}]" + e.getMessage());
        }

    }

    private void sendTimeOut() {
        Log.e(TAG, "sendTimeOut enter");
        // The flag is re-read on every schedule, so turning need_call_send off stops the loop at
        // the next callback without calling onDestory.
        boolean needCallSend = Utils.getShareSettingBool("need_call_send");
        boolean handlerIsNull = mHandler == null;
        if (needCallSend == false) {
            if (handlerIsNull == false) {
                mHandler.removeCallbacks(mRunnable);
            }
            Log.e(TAG, "sendTimeOut needCallSend false");
        } else {

            if (handlerIsNull) {
                // Created lazily on the main looper, so mRunnable, and with it sendLocation, runs
                // on the main thread.
                mHandler = new Handler(PositionService.app.getMainLooper());
            }
            Log.e(TAG, "sendTimeOut postDelayed:"+mInterval);
            mHandler.postDelayed(mRunnable, mInterval);
        }
    }

    /**添加回调函数**/
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            sendLocation();
        }
    };

    private void sendLocation() {
        Log.e(TAG, "sendLocation");
        boolean needCallSend = Utils.getShareSettingBool("need_call_send");
        Log.e(TAG, "sendLocation needCallSend:" + needCallSend);
        // Checked again when the run fires, since need_call_send or isStop can change between
        // scheduling and running.
        if (needCallSend == false || isStop == true) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            Log.e(TAG, "sendLocation needCallSend false or isStop");
            return;
        }
        try {
            Log.e(TAG, "mot sending...");
            // A null or empty order array throws here; the catch below only logs, so no further
            // run is scheduled until send is called again.
            Log.e(TAG, "mot sending...vehicleNumber:" + mVehicleNum + "  driverName:" + mDriverName + " shippingNoteNumber:" + mOrderArray[0].getShippingNoteNumber());

            LocationOpenApi.send(PositionService.app, mVehicleNum, mDriverName, mRemark, mOrderArray, new OnSendResultListener() {
                @Override
                public void onFailure(String status, String errorMsg, List<ShippingNoteInfo> send) {
                    Log.e(TAG, "mot send --onFailure--status:" + status + ",errorMsg:" + errorMsg);
                    if (isStop == false) {

                        //888888，直接重试授权接口
                        if ("888888".equals(status)) {
                            Log.e(TAG, "mot send onFailure status 888888 , call auth now ");
                            isAuth = false;
                            authSdk();
                        }
                        // 888884，调用开始位置接口
                        else if ("888884".equals(status)) {
                            Log.e(TAG, "mot send onFailure status 888884 , call start now ");
                            // Calls start with the same parameters; its success resumes sending
                            // with the interval it returns, its 888888 failure re-authorises, and
                            // other failures retry after 10 s, all limited by startRetryTimes.
                            LocationOpenApi.start(PositionService.app, mVehicleNum, mDriverName, mRemark, mOrderArray, new OnResultListener() {
                                @Override
                                public void onFailure(String errorCode, String errorMsg) {
                                    startRetryTimes++;
                                    if (startRetryTimes < MAX_RETRY_TIMES) {
                                        if ("888888".equals(errorCode)) {
                                            Log.e(TAG, "mot send onFailure LocationOpenApi.start status 888888 , call auth now ");
                                            authSdk();
                                        } else {
                                            mInterval = 10000;
                                            Log.e(TAG, "mot send onFailure LocationOpenApi.start onFailure Delayed 10000 retry:" + errorMsg);
                                            sendTimeOut();
                                        }
                                    }
                                }

                                @Override
                                public void onSuccess(List<ShippingNoteInfo> start) {
                                    Log.e(TAG, "mot send onFailure LocationOpenApi.start onSuccess");
                                    // The interval returned by start (30 s when it returns no
                                    // entries) replaces the current one and is saved, so a later
                                    // send call resumes from it.
                                    long interval = 30000;//获取不到服务器返回，设置默认值30秒
                                    if (null != start && start.size() > 0) {
                                        interval = start.get(0).getInterval();
                                    }
                                    mInterval = interval;
                                    saveInterval(mInterval);
                                    sendTimeOut();
                                }
                            });
                        }
                        // 100026，计算interval，再延时拉长n次，再发送 looper
                        else if ("100026".equals(status)) {
                            intervalRetryTimes++;
                            long interval = 30000;//获取不到服务器返回，设置默认值30秒
                            if (null != send && send.size() > 0) {
                                interval = send.get(0).getInterval();
                            }
                            // With a returned interval of 30000 and a third 100026 failure, the
                            // delay becomes 30000 + 3 × 10000 = 60000 ms; this delay is not saved
                            // to preferences.
                            mInterval = interval + intervalRetryTimes * 10 * 1000;
                            Log.e(TAG, "mot send onFailure status 100026 , Delayed  " + mInterval + " retry");
                            sendTimeOut();
                        }
                        //其余延时10秒重试发送定位
                        else {
                            // Any other status retries after 10 s until 30 such failures are
                            // counted; after that this path schedules nothing more.
                            Log.e(TAG, "mot send onFailure status , Delayed 10000  retry");
                            sendRetryTimes++;
                            if (sendRetryTimes < MAX_RETRY_TIMES) {
                                mInterval = 10000;
                                sendTimeOut();
                            }
                        }
                    } else {
                        Log.e(TAG, "mot send isStop false");
                    }
                }

                @Override
                public void onSuccess(List<ShippingNoteInfo> send) {
                    // Success does not reset the retry counters; it adopts the server interval,
                    // 30000 ms when none is returned, and saves it with a timestamp for
                    // getInterval.
                    if (isStop == false) {
                        long interval = 30000;//获取不到服务器返回，设置默认值30秒
                        if (null != send && send.size() > 0) {
                            interval = send.get(0).getInterval();
                        }
                        mInterval = interval;
                        saveInterval(mInterval);
                        Log.e(TAG, "mot send onSuccess newInterval:" + interval);
                        sendTimeOut();
                    } else {
                        Log.e(TAG, "mot send isStop false");
                    }
                }
            });


        } catch (Exception e) {
            Log.e("国家部委SDK发送定位指令失败",
                    "未知错误：" + e.getMessage());
        }
    }

    private void saveInterval(long newInterval) {
        try {
            // Stores the interval together with its save time; apply writes asynchronously, and a
            // null editor when initSdk has not run is swallowed by the catch.
            mPreferencesEditor.putLong("interval", newInterval);
            long currentTime = new Date().getTime();
            mPreferencesEditor.putLong("intervalSaveTime", currentTime);
            mPreferencesEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long getInterval(long interval) {
        long resultInterval = interval;
        try {
            long currentTime = new Date().getTime();
            // With nothing saved, both defaults make the elapsed time 0 and the saved interval
            // equal to the argument, so the argument is what comes back.
            long saveTime = mPreferences.getLong("intervalSaveTime", currentTime);
            long saveInterval = mPreferences.getLong("interval", interval);
            long intervalTime = currentTime - saveTime;
            // Example: 30000 saved 12000 ms ago gives 18000; saved 40000 ms ago gives -10000,
            // which the return turns into 200 ms. The argument matters only when nothing is saved.
            resultInterval = saveInterval - intervalTime;
            Log.e(TAG, "saveTime :" + saveTime + "  saveInterval:" + saveInterval + "  intervalTime:" + intervalTime + " resultInterval:" + resultInterval);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultInterval <= 0 ? 200 : resultInterval;
    }

    /**
     * isAuth is kept, so after an earlier successful authorisation the next send schedules
     * directly; mInterval returns to its 500 ms start value, though send overwrites it anyway.
     */
    public void onDestory() {
        isStop = true;
        //停止发送并重置重试次数
        authRetryTimes = 0;
        startRetryTimes = 0;
        sendRetryTimes = 0;
        intervalRetryTimes = 0;
        mInterval = 500;
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        Log.e(TAG,"onDestory");
    }


}
