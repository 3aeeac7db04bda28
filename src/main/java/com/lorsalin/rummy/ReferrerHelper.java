/*
 * Fetches the Play install referrer once and stores it in AppGlobals.installReferrer.
 * startReferrerConnection opens a connection from the main thread; after a successful setup the
 * referrer is read on a new thread and posted back to the main thread. Every path ends with
 * endReferrerConnection, which posts the teardown to the main thread. isConnecting and isFetched
 * keep a second call from opening a parallel connection and stop further calls after a success,
 * while failures leave isFetched false so a later call can try again.
 */
package com.lorsalin.rummy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;

public class ReferrerHelper {
    private static ReferrerHelper instance;
    private boolean isConnecting = false; // 记录是否开始一次connect了
    private boolean isFetched = false; // 记录是否成功获取过referrer
    private InstallReferrerClient referrerClient;

    /**
     * Returns the one shared instance, created on the first call.
     */
    public static ReferrerHelper getInstance() {
        if (instance == null) {
            synchronized (ReferrerHelper.class) {
                instance = new ReferrerHelper();
            }
        }

        return instance;
    }

    // 非线程安全要在主线程执行
    public void startReferrerConnection(Context context) {
        LogUtil.d("--- ReferrerHelper", "start | isConnecting: " + isConnecting + " | isFetched: " + isFetched );
        if (isConnecting || isFetched) {
            LogUtil.d("--- ReferrerHelper", "startLuckyGetInstallRefer has get");
            return;
        }

        isConnecting = true;
        try {
            // 先取消之前的
            if (referrerClient != null) {
                endReferrerConnection();
            }

            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    LogUtil.d("--- ReferrerHelper", String.format("onInstallReferrerSetupFinished, responseCode: %d", responseCode));
                    if(responseCode == InstallReferrerResponse.OK) {
                        // fetchInstallReferrer runs on a new thread and posts its result back to
                        // the main thread; isConnecting stays true until the teardown after it.
                        new Thread(() -> fetchInstallReferrer()).start();
                    } else {
                        isConnecting = false;
                        // FEATURE_NOT_SUPPORTED stores "-1" and any other failed setup code stores
                        // "-2"; isFetched stays false in both cases.
                        AppGlobals.installReferrer =
                                responseCode == InstallReferrerResponse.FEATURE_NOT_SUPPORTED
                                        ? "-1"
                                        : "-2";
                        endReferrerConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    LogUtil.d("--- ReferrerHelper", "onInstallReferrerServiceDisconnected");
                    isConnecting = false;
                    endReferrerConnection();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing isConnecting after a failed start lets the next call try again.
            isConnecting = false;
        }
    }

    private void fetchInstallReferrer() {
        try {
            if (this.referrerClient == null) return;

            // 取referrer，这里区分客观错误，情况极少用于分析
            String refer = this.referrerClient.getInstallReferrer().getInstallReferrer();
            // Globals and isFetched are written on the main thread; this post is queued before the
            // one from endReferrerConnection in the finally block, so the result is stored before
            // the client is cleared.
            new Handler(Looper.getMainLooper()).post(() -> {
                AppGlobals.installReferrer = refer;
                this.isFetched = true;
                LogUtil.d("--- ReferrerHelper", "get success: " + refer);
            });

        } catch (Exception e) {
            LogUtil.e("--- ReferrerHelper", "get fail: " + e);
            // A failed read stores "-3" and leaves isFetched false.
            AppGlobals.installReferrer = "-3";
        } finally {
            this.endReferrerConnection();
        }
    }

    // 获取结果后，或连接失败后，在主线程释放连接
    public void endReferrerConnection() {
        LogUtil.d("--- ReferrerHelper", "connnet is end");
        // Posting makes this callable from the read thread; the finally block clears the client
        // and resets isConnecting even when endConnection throws.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (this.referrerClient != null) {
                    referrerClient.endConnection();
                    LogUtil.d("--- ReferrerHelper", "connnet is free");
                }
            } catch (Exception e) {
                LogUtil.e("--- ReferrerHelper", "free is error: " + e);
            } finally {
                this.referrerClient = null;
                this.isConnecting = false;
                LogUtil.d("--- ReferrerHelper", "connnet is false");
            }
        });
    }
}
