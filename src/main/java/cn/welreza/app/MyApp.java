package cn.welreza.app;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

import org.xutils.x;

public class MyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // x.app(), x.http(), x.view(), x.image() and the cookie store all need this first.
        x.Ext.init(this);
    }

    /**
     * The id this installation registers under: made once, then kept.
     */
    public String getRegistrationID() {
        SharedPreferences sp = getSharedPreferences("installation", MODE_PRIVATE);
        // apply updates the in-memory preferences at once, so the getString below already sees a
        // new id before it reaches disk.
        if (!sp.contains("id")) sp.edit().putString("id", UUID.randomUUID().toString()).apply();
        return sp.getString("id", null);
    }
}
