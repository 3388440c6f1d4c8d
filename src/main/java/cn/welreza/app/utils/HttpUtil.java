package cn.welreza.app.utils;

import android.os.Handler;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpUtil {
    /**
     * Posts the params in the given charset. The handler then gets a message whose what is
     * success and whose obj is the reply's body, or one whose what is failure.
     */
    public static void HttpsPostX(final Handler handler, RequestParams params, String charset, final int success, final int failure) {
        // Set before posting so that the body is encoded in this charset.
        params.setCharset(charset);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Runs on the handler's thread; obj is the raw reply body, unparsed.
                handler.obtainMessage(success, result).sendToTarget();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtils.LOGI("HttpUtil", String.valueOf(ex));
                // Here obj is the Throwable rather than a body.
                handler.obtainMessage(failure, ex).sendToTarget();
            }

            // Cancellation sends no message, so a handler waiting for either code hears nothing.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
