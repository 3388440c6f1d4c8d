/*
 * Links a phone number to a third-party sign-in. It shows the avatar, name and platform type
 * passed in as extras, requests an SMS code of type login, and posts the phone and code to the
 * members login action with org set to bind. The reply goes to loginHandler, which copies the
 * xUtils cookies into the local database through DBHelper. Depending on the returned utype, it
 * then opens SelectTypeActivity, or also saves the user profile and opens MainActivity. The
 * 60-second resend countdown is built in initView, started on each code request and cancelled in
 * onDestroy.
 */
package cn.welreza.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welreza.app.MainActivity;
import cn.welreza.app.MyApp;
import cn.welreza.app.R;
import cn.welreza.app.beans.LUser;
import cn.welreza.app.beans.TUser;
import cn.welreza.app.utils.ActivityCollectorUtil;
import cn.welreza.app.utils.ConfigUtil;
import cn.welreza.app.utils.DBHelper;
import cn.welreza.app.utils.HttpUtil;
import cn.welreza.app.utils.LogUtils;
import cn.welreza.app.utils.NetParams;
import cn.welreza.app.utils.ShowImageUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import org.xutils.http.cookie.DbCookieStore;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 注册
 */
@ContentView(R.layout.activity_two_resiger)
public class ResetRgActivity extends MyBaseActivity {
    @ViewInject(R.id.uname)
    private TextView uname;
    @ViewInject(R.id.login_type)
    private TextView login_type;
    @ViewInject(R.id.logo_url)
    private ImageView logo_url;
    @ViewInject(R.id.phone_num)
    private EditText phone_num;
    @ViewInject(R.id.code)
    private EditText code;
    @ViewInject(R.id.get_code)
    private TextView get_code;
    /**
     * Set in onCreate; every request URL is this base plus an index.php query.
     */
    private String BaseUrl;
    private MyApp app;
    /**
     * Resend countdown, created in initView and cancelled in onDestroy.
     */
    private CountDownTimer mTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before initView, which writes to the injected views.
        x.view().inject(this);
        ActivityCollectorUtil.addActivity(this);
        BaseUrl = "https://www.recruit-site.example/";
        app = (MyApp) getApplicationContext();
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        String iconurl = intent.getStringExtra("iconurl");
        String name = intent.getStringExtra("name");
        String type = intent.getStringExtra("type");
        // Each extra arrives as null when the starting intent did not set it.
        ShowImageUtil.displayRoundness(logo_url, iconurl);
        uname.setText(name);
        // The platform type is placed inside a fixed sentence telling which account is signed in.
        login_type.setText("您已登录" + type + "账号");

        // Same countdown as the sign-up screen: the button stays disabled with the seconds left
        // for one minute (30,400 ms shows 30) and is then re-enabled.
        mTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                get_code.setEnabled(false);
                get_code.setText("重新获取（" + millisUntilFinished / 1000 + "）");
            }

            @Override
            public void onFinish() {
                get_code.setEnabled(true);
                get_code.setText("重新获取");
            }
        };
    }

    /**
     * Handles back, sign-in and the code button, dispatched on the view id.
     */
    @Event({R.id.tv_buleback, R.id.get_code, R.id.lijidenglu})
    private void getEvent(View v) {
        switch (v.getId()) {
            case R.id.tv_buleback://返回
                finish();
                break;
            case R.id.lijidenglu://立即登录
                // Phone and code are read without empty checks, so empty fields are still posted.
                String mobile = phone_num.getText().toString().trim();
                String mobile_vcode = code.getText().toString().trim();
                NetParams plurl = new NetParams(BaseUrl + "index.php?m=Appapi&c=Members&a=login");
                plurl.addBodyParameter("mobile", mobile);
                plurl.addParameter("mobile_vcode", mobile_vcode);
                // The org, terminal and registration id parameters set this request apart from the
                // plain login posted by the sign-up screen.
                plurl.addParameter("org", "bind");
                plurl.addParameter("terminal", "android");
                plurl.addParameter("registration_id", app.getRegistrationID());
                HttpUtil.HttpsPostX(loginHandler, plurl, "UTF-8", 1, -1);
                // The keyboard is hidden right after posting, before the reply arrives.
                hideKeyBoard();
                break;
            case R.id.get_code://获取验证码
                String phone_num1 = phone_num.getText().toString().trim();
                if ("".equals(phone_num1)) {
                    ConfigUtil.showToast(x.app(), "手机号不能为空");
                    return;
                }
                NetParams netParams = new NetParams(BaseUrl + "index.php?m=Appapi&c=Members&a=reg_send_sms");
                LogUtils.LOGI("plurl", netParams.toString());
                netParams.addBodyParameter("mobile", phone_num1);
                // Here sms_type login goes as a body parameter, where the sign-up screen sends
                // reg.
                netParams.addBodyParameter("sms_type", "login");
                LogUtils.LOGI("plurl-param",netParams.getParams("mobile").toString());
                HttpUtil.HttpsPostX(codeHandler, netParams, "UTF-8", 1, -1);
                // The countdown starts at once, whether or not the SMS request succeeds.
                mTimer.start();
                break;
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyBoard() {
        //拿到InputMethodManager
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //如果window上view获取焦点 && view不为空
        if (imm.isActive() && this.getCurrentFocus() != null) {
            //拿到view的token 不为空
            if (this.getCurrentFocus().getWindowToken() != null) {
                //表示软件盘表示何时隐藏，用何种方式隐藏
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private Handler loginHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1) {
                LogUtils.LOGI("LoginActivity", message.obj.toString());
                int status = JSON.parseObject(message.obj.toString()).getInteger("status");
                if (status == 1) {
                    DBHelper db = DBHelper.getInstance();
                    // utype is read from data.info and parsed as an int, so it has to be a numeric
                    // string; 0 takes the cookie-only path to SelectTypeActivity, and any other
                    // value also stores the profile.
                    String utype = JSON.parseObject(message.obj.toString()).getJSONObject("data").getJSONObject("info").getString("utype");
                    if (Integer.parseInt(utype) == 0) {
                        //cookie
                        List<HttpCookie> cookies = DbCookieStore.INSTANCE.getCookies();
                        LogUtils.LOGI("PhoneLoginFragment-HttpCookie", String.valueOf(cookies.size()));
                        List<TUser> infoList = new ArrayList<>();
                        // Each cookie becomes a TUser row numbered from 1, in store order.
                        for (int i = 0; i < cookies.size(); i++) {
                            TUser tUser = new TUser(i + 1, cookies.get(i).getName(), cookies.get(i).getValue());
                            infoList.add(tUser);
                        }
                        Boolean isCookie = db.setLoginInfo(infoList);
                        // SelectTypeActivity opens only if the cookies were stored; otherwise
                        // nothing is shown.
                        if (isCookie) {

                            Intent intent = new Intent(ResetRgActivity.this, SelectTypeActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        JSONObject info = JSON.parseObject(message.obj.toString()).getJSONObject("data").getJSONObject("info");
                        LUser lUser = JSON.parseObject(info.toString(), LUser.class);
                        //写入
                        Boolean isUser = db.setUserInfo(lUser);
                        LogUtils.LOGD("isUser", isUser + "");
                        LogUtils.LOGD("identity", lUser.getUtype());

                        //cookie
                        List<HttpCookie> cookies = DbCookieStore.INSTANCE.getCookies();
                        LogUtils.LOGI("PhoneLoginFragment-HttpCookie", String.valueOf(cookies.size()));
                        List<TUser> infoList = new ArrayList<>();
                        for (int i = 0; i < cookies.size(); i++) {
                            TUser tUser = new TUser(i + 1, cookies.get(i).getName(), cookies.get(i).getValue());
                            infoList.add(tUser);
                        }
                        Boolean isCookie = db.setLoginInfo(infoList);
                        // Both the profile and the cookies must be stored; then the collected
                        // activities are closed and MainActivity starts with fromLogin and the
                        // user's utype as identity, while a failed write shows a write-failed
                        // toast.
                        if (isUser && isCookie) {
                            ActivityCollectorUtil.finishAllActivity();
                            Intent intent = new Intent(ResetRgActivity.this, MainActivity.class);
                            intent.putExtra("fromLogin", true);
                            intent.putExtra("identity", lUser.getUtype());
                            startActivity(intent);
                        } else {
                            Toast.makeText(ResetRgActivity.this, "写入失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // A status other than 1 shows the same network-busy toast as a failed request.
                    Toast.makeText(x.app(), "网络忙", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(x.app(), "网络忙", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    });

    //发送验证码的接口
    private Handler codeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // what 1 shows the server's msg, -1 shows 404, and any other value shows network busy.
            switch (message.what) {
                case 1://成功
                    JSONObject userInfo = JSONObject.parseObject(message.obj.toString());
                    String msg = userInfo.getString("msg");
                    Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    Toast.makeText(x.app(), "404", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(x.app(), "网络忙", Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollectorUtil.removeActivity(this);
        // Cancelling stops ticks from writing to get_code after the activity is gone.
        if (mTimer != null)
            mTimer.cancel();
    }
}
