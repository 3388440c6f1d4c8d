/*
 * Stand-in for the third-party sign-in SDK (WeChat, Weibo, QQ login), a sign-in service that
 * can't be had here. It signs in no one: it answers with an account only for a platform on
 * which a test's own call has set one, and otherwise reports the sign-in as cancelled.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private static final Map<SHARE_MEDIA, Map<String, String>> accounts = new HashMap<>();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Tests only: the account a sign-in on this platform gives; null makes it cancelled again. */
    public static void setAccount(SHARE_MEDIA platform, Map<String, String> account) {
        accounts.put(platform, account);
    }

    /**
     * Answers at once on the caller's thread; the real SDK answers later, after its sign-in
     * screen.
     */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> account = accounts.get(platform);
        if (account == null) {
            listener.onCancel(platform);
        } else {
            listener.onComplete(platform, account);
        }
    }

    /** The SDK's own sign-in screen answers here; the stand-in has none. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
