/*
 * Drives the phone sign-up screen: it requests an SMS code, posts the phone and code to the
 * members login action, and starts third-party sign-in, whose result it handles as a ResultSet
 * event. Each network call goes through HttpUtil.HttpsPostX with one of three Handlers, which
 * parse the JSON reply with fastjson. On success, the session cookies held by the xUtils cookie
 * store are copied into the local database through DBHelper. The user then moves on to
 * SelectTypeActivity, to MainActivity, or, for a third-party account whose is_bind is not 1, to
 * ResetRgActivity. The activity is registered with ActivityCollectorUtil and EventBus in onCreate,
 * and onDestroy removes it from both and cancels the resend timer.
 */
package cn.welreza.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welreza.app.MainActivity;
import cn.welreza.app.MyApp;
import cn.welreza.app.R;
import cn.welreza.app.beans.LUser;
import cn.welreza.app.beans.TUser;
import cn.welreza.app.listener.ResultSet;
import cn.welreza.app.utils.ActivityCollectorUtil;
import cn.welreza.app.utils.ConfigUtil;
import cn.welreza.app.utils.DBHelper;
import cn.welreza.app.utils.HttpUtil;
import cn.welreza.app.utils.LogUtils;
import cn.welreza.app.utils.NetParams;
import cn.welreza.app.utils.ShareUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * @describe：注册界面
 **/
@ContentView(R.layout.activity_register)
public class RegisterActivity extends MyBaseActivity {
    @ViewInject(R.id.code)
    private EditText code;
    //返回
    @ViewInject(R.id.tv_save)
    private TextView tv_save;
    //手机号
    @ViewInject(R.id.phone_num)
    private EditText phone_num;
    //获取验证码
    @ViewInject(R.id.get_code)
    private TextView get_code;
    //注册
    @ViewInject(R.id.zhuce)
    private Button zhuce;
    //白色返回箭头
    @ViewInject(R.id.iv_bacjwhite)
    private ImageView iv_bacjwhite;
    /**
     * Singleton database helper taken once in onCreate; registerHandler stores the profile and
     * cookies through it, while loginHandler fetches its own instance.
     */
    private DBHelper dbHelper;
    private MyApp app;
    /**
     * Static, so every instance shares it, and it is set only in onCreate; every request URL and
     * both legal page URLs are this base plus an index.php query.
     */
    private static String BaseUrl;
    /**
     * Last third-party sign-in result, stored by registerEvent so that registerHandler can pass
     * its icon, name and type on to ResetRgActivity when is_bind is not 1.
     */
    private ResultSet res;
    /**
     * Resend countdown: built in onCreate, started on each code request and cancelled in
     * onDestroy.
     */
    private CountDownTimer mTimer;
    private String code_num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields and the @Event click method; the view fields stay null
        // until this runs.
        x.view().inject(this);
        BaseUrl = "https://www.recruit-site.example/";
        ActivityCollectorUtil.addActivity(this);
        // Subscribes registerEvent; the matching unregister is in onDestroy, without which the bus
        // would keep delivering events to a destroyed activity.
        EventBus.getDefault().register(this);
        app = (MyApp) getApplicationContext();
        dbHelper = DBHelper.getInstance();
        //验证码的剩余时间
        mTimer = new CountDownTimer(60 * 1000, 1000) {
            // Runs every second for a minute and keeps the button disabled; the seconds shown use
            // integer division, so 42,700 ms left displays 42.
            @Override
            public void onTick(long millisUntilFinished) {
                get_code.setEnabled(false);
                get_code.setText("重新获取（" + millisUntilFinished / 1000 + "）");
            }

            @Override
            public void onFinish() {
                // Re-enables the button after the full minute so a new code can be requested.
                get_code.setEnabled(true);
                get_code.setText("重新获取");
            }
        };
    }

    @Event({R.id.tv_save,
            R.id.get_code,
            R.id.zhuce,
            R.id.weixin,
            R.id.weibo,
            R.id.qqtupian,
            R.id.agreement,
            R.id.privacy,
            R.id.iv_bacjwhite
    })
    private void registerOnClick(View v) {
        // One method serves every listed click, dispatched on the view id.
        switch (v.getId()) {
            // The phone is checked before the code, so with both fields empty only the phone
            // warning appears.
            case R.id.zhuce:
                final String phone = phone_num.getText().toString().trim();
                String vcode = code.getText().toString().trim();
                if ("".equals(phone)) {
                    ConfigUtil.showToast(x.app(), "手机号不能为空");
                    return;
                }
                NetParams plurl = new NetParams(BaseUrl + "index.php?m=Appapi&c=Members&a=login");
                if (!vcode.equals("")) {
                    plurl.addBodyParameter("mobile", phone);
                    plurl.addParameter("mobile_vcode", vcode);
                } else {
                    Toast.makeText(x.app(), "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The reply arrives in loginHandler, which was created on the main thread and so
                // runs there.
                HttpUtil.HttpsPostX(loginHandler, plurl, "UTF-8", 1, -1);
                break;
            case R.id.get_code://获取验证码
                String phone_num1 = phone_num.getText().toString().trim();
                if ("".equals(phone_num1)) {
                    ConfigUtil.showToast(x.app(), "手机号不能为空");
                    return;
                }
                // Requests an SMS with sms_type reg; codeHandler only shows the server's message
                // as a toast.
                NetParams netParams = new NetParams(BaseUrl + "index.php?m=Appapi&c=Members&a=reg_send_sms");
                netParams.addBodyParameter("mobile", phone_num1);
                netParams.addParameter("sms_type", "reg");
                HttpUtil.HttpsPostX(codeHandler, netParams, "UTF-8", 1, -1);
                // The countdown starts as soon as the request is posted, not when the reply comes,
                // so the button stays disabled for a minute even if sending fails.
                mTimer.start();
                break;
            case R.id.tv_save:
                finish();
                break;
            // Each platform button starts sign-in through ShareUtil with a provider name; the SDK
            // relies on the onActivityResult forwarding below to receive the platform's reply.
            case R.id.weixin:
                ShareUtil.shareLoginUmeng(RegisterActivity.this, SHARE_MEDIA.WEIXIN, "weixin");
                break;
            case R.id.weibo:
                ShareUtil.shareLoginUmeng(RegisterActivity.this, SHARE_MEDIA.SINA, "sina");
                break;
            case R.id.qqtupian:
                ShareUtil.shareLoginUmeng(RegisterActivity.this, SHARE_MEDIA.QQ, "qq");
                break;
            // Both legal pages open in TestWebActivity, with the page address passed under the
            // weburl extra.
            case R.id.agreement:
                Intent intent1 = new Intent(RegisterActivity.this, TestWebActivity.class);
                String weburl1 = BaseUrl + "index.php?m=Appapi&c=members&a=members_agreement";
                intent1.putExtra("weburl", weburl1);
                startActivity(intent1);
                break;
            case R.id.privacy:
                Intent intent2 = new Intent(RegisterActivity.this, TestWebActivity.class);
                String weburl2 = BaseUrl + "index.php?m=Appapi&c=members&a=members_conceal";
                intent2.putExtra("weburl", weburl2);
                startActivity(intent2);
                break;
            case R.id.iv_bacjwhite:
                finish();
                break;
        }
    }

    /**
     * Forwards every activity result to UMShareAPI, which the third-party sign-in started above
     * needs in order to finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //第三方登录回调
        UMShareAPI.get(RegisterActivity.this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 第三方登录结果
     *
     * @param webSite 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void registerEvent(ResultSet webSite) {
        // Kept for registerHandler, which reads it only when is_bind is not 1.
        this.res = webSite;
        String access_token = webSite.getAccess_token();
        String expires_in = webSite.getExpires_in();
        String iconurl = webSite.getIconurl();
        String name = webSite.getName();
        String openid = webSite.getOpenid();
        String type = webSite.getType();
        String uid = webSite.getUid();
        String unionid = webSite.getUnionid();
        NetParams netParams = new NetParams(BaseUrl + "index.php?m=Appapi&c=members&a=oauth_check");
        netParams.addBodyParameter("access_token", access_token);
        netParams.addParameter("expires_in", expires_in);
        // For type sina the uid field is sent as openid; any other type sends its own openid.
        if (TextUtils.equals(type, "sina"))
            netParams.addParameter("openid", uid);
        else
            netParams.addParameter("openid", openid);
        netParams.addParameter("iconurl", iconurl);
        netParams.addParameter("name", name);
        netParams.addParameter("type", type);
        netParams.addParameter("unionid", unionid);
        netParams.addParameter("terminal", "android");
        netParams.addParameter("registration_id", app.getRegistrationID());
        // The reply is handled by registerHandler.
        HttpUtil.HttpsPostX(registerHandler, netParams, "UTF-8", 1, -1);
    }

    //验证码接口
    private Handler codeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // With what 1, obj holds the JSON body and its msg field is shown as it is, whatever
            // the status; any other what shows a network-busy toast.
            if (message.what == 1) {
                JSONObject userInfo = JSONObject.parseObject(message.obj.toString());
                String msg = userInfo.getString("msg");
                Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(x.app(), "网络忙", Toast.LENGTH_SHORT).show();
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here because it is not overridden.
            return false;
        }
    });

    private Handler loginHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1) {
                // Only status 1 goes on; any other status is dropped without a message.
                int status = JSONObject.parseObject(message.obj.toString()).getInteger("status");
                if (status == 1) {
                    LogUtils.LOGI("RegisterActivity",message.obj.toString());
                    DBHelper db = DBHelper.getInstance();
                    // Copies each cookie from the xUtils persistent store into a TUser row
                    // numbered from 1, so two cookies become rows 1 and 2; setLoginInfo stores the
                    // list and reports whether that worked.
                    List<HttpCookie> cookies = DbCookieStore.INSTANCE.getCookies();
                    LogUtils.LOGI("PhoneLoginFragment-HttpCookie", String.valueOf(cookies.size()));
                    List<TUser> infoList = new ArrayList<>();
                    for (int i = 0; i < cookies.size(); i++) {
                        TUser tUser = new TUser(i + 1, cookies.get(i).getName(), cookies.get(i).getValue());
                        infoList.add(tUser);
                    }
                    Boolean isCookie = db.setLoginInfo(infoList);
                    // SelectTypeActivity opens only if the cookies were stored, and this screen
                    // stays beneath it.
                    if (isCookie) {
                        Intent intent = new Intent(RegisterActivity.this.getApplication(), SelectTypeActivity.class);
                        startActivity(intent);
                    }
                }
            } else {
                Toast.makeText(x.app(), "网络忙", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    });

    //注册接口
    private Handler registerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1) {
                LogUtils.LOGI("LoginActivity", message.obj.toString());
                // getIntValue yields 0 when status is missing, so such a reply falls through and
                // nothing happens.
                int status = JSON.parseObject(message.obj.toString()).getIntValue("status");
                if (status == 1) {
                    JSONObject data = JSON.parseObject(message.obj.toString()).getJSONObject("data");
                    // With is_bind 1, the profile at data.user.info is stored and the user goes to
                    // MainActivity; otherwise ResetRgActivity opens with the stored sign-in
                    // details.
                    if (data.getIntValue("is_bind") == 1) {
                        JSONObject info = data.getJSONObject("user").getJSONObject("info");
                        LUser lUser = JSON.parseObject(info.toString(), LUser.class);
                        //写入
                        Boolean isUser = dbHelper.setUserInfo(lUser);
                        //cookie
                        List<HttpCookie> cookies = DbCookieStore.INSTANCE.getCookies();
                        LogUtils.LOGI("PasswordLoginFragment-HttpCookie", String.valueOf(cookies.size()));
                        List<TUser> infoList = new ArrayList<>();
                        for (int i = 0; i < cookies.size(); i++) {
                            TUser tUser = new TUser(i + 1, cookies.get(i).getName(), cookies.get(i).getValue());
                            infoList.add(tUser);
                        }
                        Boolean isCookie = dbHelper.setLoginInfo(infoList);
                        // Both the profile and the cookie writes must succeed; if either fails,
                        // the handler returns quietly and the user stays on this screen.
                        if (isUser && isCookie) {
                            LogUtils.LOGI("PasswordLoginFragment", "成功");
                            Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                            intent.putExtra("fromLogin", true);
                            intent.putExtra("identity", lUser.getUtype());
                            startActivity(intent);
                            // MainActivity is started first, then the activities added to
                            // ActivityCollectorUtil are closed, this one among them since onCreate
                            // added it.
                            ActivityCollectorUtil.finishAllActivity();
                            return false;
                        } else {
                            return false;
                        }
                    } else {
                        //跳转
                        Intent intent = new Intent(RegisterActivity.this, ResetRgActivity.class);
                        intent.putExtra("iconurl", res.getIconurl());
                        intent.putExtra("name", res.getName());
                        intent.putExtra("type", res.getType());
                        startActivity(intent);
                    }
                }
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollectorUtil.removeActivity(this);
        // Unregistering and cancelling the timer stop event and tick callbacks from reaching this
        // activity's views after it is destroyed.
        EventBus.getDefault().unregister(this);
        if (mTimer != null)
            mTimer.cancel();
    }
}
