/*
 * Drives the login screens under Robolectric against a local RecruitSite server that is started
 * before each test and stopped after it. Each test checks what a screen shows, which screen it
 * opens next, what the site received and what ended up in the database. Replies arrive from
 * xUtils' threads, so await polls the main looper until a condition holds, and click spaces clicks
 * with a sleep. A third-party sign-in is staged by giving UMShareAPI an account before the click;
 * with no account set, the sign-in reports a cancel.
 */
package cn.welreza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.welreza.app.activity.RegisterActivity;
import cn.welreza.app.activity.ResetRgActivity;
import cn.welreza.app.activity.SelectTypeActivity;
import cn.welreza.app.activity.TestWebActivity;
import cn.welreza.app.beans.LUser;
import cn.welreza.app.beans.TUser;
import cn.welreza.app.utils.DBHelper;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

import recruitsite.RecruitSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The app-API URL up to the action name. The agreement test appends members_agreement or
     * members_conceal to it and expects exactly that URL to be loaded.
     */
    private static final String SITE = "https://www.recruit-site.example/index.php?m=Appapi&c=members&a=";
    private static final String ICON = "https://www.recruit-site.example/avatar.png";
    /**
     * A new server for each test, so its codes, members, bindings and request list start empty
     * every time.
     */
    private RecruitSite site;

    @Before
    public void startSite() throws Exception {
        site = new RecruitSite();
    }

    @After
    public void stopSite() {
        // This runs even when a test fails; otherwise the next test's server could not bind port
        // 443.
        site.stop();
    }

    /** Job 1, and the README's start command: the launcher entry opens the registration screen. */
    @Test
    public void launcherOpensRegistrationScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.welreza.app");
        // The screen class is taken from the launch intent, so the test follows the manifest
        // instead of naming RegisterActivity up front.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Prints the screen's view tree, with ids and texts, to standard output; nothing is
        // asserted on it.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        assertTrue(activity instanceof RegisterActivity);
        assertTrue(activity.findViewById(R.id.phone_num) instanceof EditText);
        assertEquals("获取验证码", text(activity, R.id.get_code));
    }

    /** Job 2 on both screens: the site's msg shows and get_code counts down. */
    @Test
    public void codeRequestShowsSiteMessageAndCountsDown() throws Exception {
        RegisterActivity register = open(RegisterActivity.class, null);
        // An empty Intent gives the bind screen no sign-in extras.
        ResetRgActivity bind = open(ResetRgActivity.class, new Intent());
        for (Activity screen : new Activity[]{register, bind}) {
            type(screen, R.id.phone_num, "13800000001");
            click(screen, R.id.get_code);
            // The count is taken before waiting, so the wait ends on this screen's toast and not
            // on one left by the previous pass.
            int shown = ShadowToast.shownToastCount();
            await(() -> ShadowToast.shownToastCount() > shown);
            assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.findViewById(R.id.get_code).isEnabled());
            // Read right after the reply, while the countdown still shows its starting 60.
            assertEquals("重新获取（60）", text(screen, R.id.get_code));
        }
        // Requests are recorded in order: index 0 is the registration screen's and index 1 is the
        // bind screen's.
        assertEquals("reg", site.requests.get(0).get("sms_type"));
        assertEquals("login", site.requests.get(1).get("sms_type"));
    }

    /** Job 3: a wrong code opens nothing; the right one stores the cookies and opens SelectTypeActivity. */
    @Test
    public void phoneLoginStoresCookiesAndOpensSelectType() throws Exception {
        RegisterActivity register = open(RegisterActivity.class, null);
        String code = requestCode(register, "13800000002");
        // Appending a digit makes seven digits, which can never match the six-digit code, so the
        // login must fail.
        type(register, R.id.code, code + "0");
        click(register, R.id.zhuce);
        // awaitStarted gives null when nothing opened within its 5 s.
        assertNull(awaitStarted(register));

        // The same code still works, because the site drops a code only after a successful login.
        type(register, R.id.code, code);
        click(register, R.id.zhuce);
        assertOpened(SelectTypeActivity.class, awaitStarted(register));
        assertCookiesStored();
    }

    /** Jobs 4 and 5, a member with a role: unbound → ResetRgActivity → bound → MainActivity. */
    @Test
    public void thirdPartyAccountBindsToMemberWithRole() throws Exception {
        // Weixin sign-ins now return this account until the entry is set again.
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, account("wx-openid", "wx-uid"));
        RegisterActivity register = open(RegisterActivity.class, null);
        click(register, R.id.weixin);
        Intent unbound = awaitStarted(register);
        assertOpened(ResetRgActivity.class, unbound);
        assertEquals("wx-uid", unbound.getStringExtra("name"));
        assertEquals("weixin", unbound.getStringExtra("type"));
        assertEquals(ICON, unbound.getStringExtra("iconurl"));

        // Opens the bind screen with the exact intent the registration screen started, so it has
        // the account's extras.
        ResetRgActivity bind = open(ResetRgActivity.class, unbound);
        assertEquals("wx-uid", text(bind, R.id.uname));
        assertEquals("您已登录weixin账号", text(bind, R.id.login_type));
        // The member is added with role 2 before the code is asked for, so the login finds that
        // member instead of creating one with utype 0.
        site.addMember("13800000003", 2);
        type(bind, R.id.code, requestCode(bind, "13800000003"));
        click(bind, R.id.lijidenglu);
        Intent main = awaitStarted(bind);
        assertOpened(MainActivity.class, main);
        assertEquals("2", main.getStringExtra("identity"));
        assertTrue(bind.isFinishing());

        // The account is bound now, so the same click must skip the bind screen.
        RegisterActivity again = open(RegisterActivity.class, null);
        click(again, R.id.weixin);
        main = awaitStarted(again);
        assertOpened(MainActivity.class, main);
        assertTrue(main.getBooleanExtra("fromLogin", false));
        assertEquals("2", main.getStringExtra("identity"));
        assertTrue(again.isFinishing());
        // The member from the site's reply must now be the stored user, with its mobile and utype.
        LUser user = x.getDb(DBHelper.CONFIG).findAll(LUser.class).get(0);
        assertEquals("13800000003", user.getMobile());
        assertEquals("2", user.getUtype());
        assertCookiesStored();
    }

    /** Job 5 with a new member (utype 0): the bind stores the cookies and opens SelectTypeActivity. */
    @Test
    public void bindWithNewMemberOpensSelectType() throws Exception {
        // SINA is the platform behind the weibo button.
        UMShareAPI.setAccount(SHARE_MEDIA.SINA, account("sina-openid", "sina-uid"));
        RegisterActivity register = open(RegisterActivity.class, null);
        click(register, R.id.weibo);
        ResetRgActivity bind = open(ResetRgActivity.class, awaitStarted(register));
        // This number was never added as a member, so the login creates one with utype 0.
        type(bind, R.id.code, requestCode(bind, "13800000004"));
        click(bind, R.id.lijidenglu);
        assertOpened(SelectTypeActivity.class, awaitStarted(bind));
        assertCookiesStored();

        // Weibo accounts are known by their uid.
        assertEquals("sina-uid", site.requests.get(0).get("openid"));
        // The binding made through the bind screen now answers the registration screen's check, so
        // it goes straight to MainActivity.
        click(register, R.id.weibo);
        assertOpened(MainActivity.class, awaitStarted(register));
    }

    /** Jobs 2 and 3: an empty phone or code is refused on the screen and nothing is sent. */
    @Test
    public void emptyFieldsSendNothing() throws Exception {
        RegisterActivity register = open(RegisterActivity.class, null);
        click(register, R.id.get_code);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        click(register, R.id.zhuce);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(register, R.id.phone_num, "13800000005");
        click(register, R.id.zhuce);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        ResetRgActivity bind = open(ResetRgActivity.class, new Intent());
        click(bind, R.id.get_code);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        // Still enabled, because no countdown started.
        assertTrue(bind.findViewById(R.id.get_code).isEnabled());

        // The condition stays false if nothing was sent, so this waits the full 5 s (100 rounds of
        // 50 ms) to give a stray request time to arrive.
        await(() -> !site.requests.isEmpty());
        assertTrue(site.requests.isEmpty());
    }

    /** With the site down the registration screen shows "网络忙" and the bind screen "404". */
    @Test
    public void siteDownShowsErrors() throws Exception {
        // Stopped before the screens open, so every request they make fails.
        site.stop();
        Activity[] screens = {open(RegisterActivity.class, null), open(ResetRgActivity.class, new Intent())};
        String[] shown = {"网络忙", "404"};
        for (int i = 0; i < 2; i++) {
            type(screens[i], R.id.phone_num, "13800000006");
            click(screens[i], R.id.get_code);
            // The expected total so far: one toast after the first screen and two after the
            // second.
            int toasts = i + 1;
            // Waiting for an exact count makes the second pass read the second screen's error, not
            // the first's.
            await(() -> ShadowToast.shownToastCount() == toasts);
            assertEquals(shown[i], ShadowToast.getTextOfLatestToast());
        }
    }

    /** Job 6: agreement and privacy open the site's pages in TestWebActivity. */
    @Test
    public void agreementAndPrivacyOpenSitePages() throws Exception {
        RegisterActivity register = open(RegisterActivity.class, null);
        // Map.of gives no fixed order, which does not matter here, since each pass checks only its
        // own page.
        for (Map.Entry<Integer, String> page : Map.of(R.id.agreement, "members_agreement", R.id.privacy, "members_conceal").entrySet()) {
            click(register, page.getKey());
            TestWebActivity web = open(TestWebActivity.class, shadowOf(register).getNextStartedActivity());
            // The WebView is the activity's whole content, so it is the first child of the content
            // frame.
            WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(SITE + page.getValue(), shadowOf(view).getLastLoadedUrl());
        }
    }

    /** Job 7: each back control closes its screen. */
    @Test
    public void backControlsFinishTheirScreen() throws Exception {
        for (int id : new int[]{R.id.tv_save, R.id.iv_bacjwhite}) {
            // A new screen for each control, because the first click already finishes the screen.
            RegisterActivity register = open(RegisterActivity.class, null);
            click(register, id);
            assertTrue(register.isFinishing());
        }
        ResetRgActivity bind = open(ResetRgActivity.class, new Intent());
        click(bind, R.id.tv_buleback);
        assertTrue(bind.isFinishing());
    }

    /**
     * name is given the uid as well, so an extra of wx-uid holds whichever of the two the app
     * passes on.
     */
    private static Map<String, String> account(String openid, String uid) {
        return Map.of("access_token", "token", "iconurl", ICON, "name", uid, "openid", openid, "uid", uid);
    }

    private String requestCode(Activity screen, String mobile) throws InterruptedException {
        type(screen, R.id.phone_num, mobile);
        click(screen, R.id.get_code);
        // The code is read from the site's memory instead of an SMS, once the site has stored it.
        await(() -> site.codeFor(mobile) != null);
        return site.codeFor(mobile);
    }

    /**
     * Pairs stored rows with the cookie store's cookies by position: row i must have id i + 1 and
     * the name and value of cookie i. For example, the second row has id 2 and matches the second
     * cookie.
     */
    private static void assertCookiesStored() throws Exception {
        List<TUser> rows = x.getDb(DBHelper.CONFIG).findAll(TUser.class);
        List<HttpCookie> cookies = DbCookieStore.INSTANCE.getCookies();
        assertFalse(cookies.isEmpty());
        assertEquals(cookies.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(i + 1, rows.get(i).getId());
            assertEquals(cookies.get(i).getName(), rows.get(i).getName());
            assertEquals(cookies.get(i).getValue(), rows.get(i).getValue());
        }
    }

    private static void assertOpened(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs the screen through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** xUtils drops a click that comes within 300 ms of the one before. */
    private static void click(Activity screen, int id) throws InterruptedException {
        // 310 ms is just past that 300 ms window, at a cost of about a third of a second per
        // click.
        Thread.sleep(310);
        screen.findViewById(id).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The next screen the activity starts, once the site's reply has come (null after 5 s). */
    private static Intent awaitStarted(Activity screen) throws InterruptedException {
        // peek waits without using up the intent; get then takes it, so a later awaitStarted on
        // the same screen sees only newer starts.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Lets xUtils' replies reach the main looper until done holds, for 5 s at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds costs nothing.
        // Otherwise it runs at most 100 rounds of 50 ms, which is the 5 s cap.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs the messages that xUtils has posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view, String indent) {
        // An entry name is looked up only for views that have an id.
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // Recurses into children, adding two spaces of indent per level.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
