/*
 * Runs a third-party sign-in through the sign-in SDK and turns its answer into an EventBus event,
 * so any subscriber to ResultSet receives the account. A cancelled sign-in only shows a toast and
 * posts nothing.
 */
package cn.welreza.app.utils;

import android.app.Activity;

import cn.welreza.app.listener.ResultSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ShareUtil {
    /**
     * Asks the sign-in SDK for the account on that platform, then posts it on EventBus as a
     * ResultSet of the given type.
     */
    public static void shareLoginUmeng(final Activity activity, SHARE_MEDIA media, final String type) {
        UMShareAPI.get(activity).getPlatformInfo(activity, media, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, Map<String, String> data) {
                // A copy, so the type key can be added without changing the SDK's map.
                Map<String, String> account = new HashMap<>(data);
                // Replaces any type key the SDK sent, so ResultSet.type is always the caller's
                // label.
                account.put("type", type);
                // Round-trips through JSON text to copy matching keys into ResultSet's private
                // fields. Keys that have no field are dropped.
                EventBus.getDefault().post(JSON.parseObject(JSON.toJSONString(account), ResultSet.class, Feature.SupportNonPublicField));
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                ConfigUtil.showToast(activity, "已取消登录");
            }
        });
    }
}
