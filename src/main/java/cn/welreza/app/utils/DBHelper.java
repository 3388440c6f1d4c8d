package cn.welreza.app.utils;

import cn.welreza.app.beans.LUser;
import cn.welreza.app.beans.TUser;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * The app's database: the logged-in user and the session cookies.
 */
public class DBHelper {
    /**
     * Tests open the same database through this config to read the stored rows back.
     */
    public static final DbManager.DaoConfig CONFIG = new DbManager.DaoConfig().setDbName("welreza.db");
    private static final DBHelper instance = new DBHelper();

    public static DBHelper getInstance() {
        return instance;
    }

    /**
     * Replaces the stored cookies with these; true when stored.
     */
    public Boolean setLoginInfo(List<TUser> cookies) {
        try {
            DbManager db = x.getDb(CONFIG);
            // Every row goes first, so rows from an earlier, longer cookie list cannot stay beside
            // the new ones.
            db.delete(TUser.class);
            db.saveOrUpdate(cookies);
            return true;
        } catch (DbException e) {
            // A database error is logged and turned into false, never thrown, so callers must
            // check the result.
            LogUtils.LOGI("DBHelper", e.toString());
            return false;
        }
    }

    /**
     * Stores the logged-in user; true when stored.
     */
    public Boolean setUserInfo(LUser user) {
        try {
            x.getDb(CONFIG).saveOrUpdate(user);
            return true;
        } catch (DbException e) {
            LogUtils.LOGI("DBHelper", e.toString());
            return false;
        }
    }
}
