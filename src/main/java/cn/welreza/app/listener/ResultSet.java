/*
 * Carries a third-party account. Its fields are named like the sign-in map's keys, so fastjson
 * fills them directly. There are getters only, so it is read-only once parsed.
 */
package cn.welreza.app.listener;

/**
 * A third-party login's result, posted on EventBus; type is the label the screen gave.
 */
public class ResultSet {
    private String access_token;
    /**
     * Kept as text, since every value in the sign-in map is a String.
     */
    private String expires_in;
    private String iconurl;
    private String name;
    private String openid;
    private String type;
    private String uid;
    private String unionid;

    public String getAccess_token() {
        return access_token;
    }

    public String getExpires_in() {
        return expires_in;
    }

    public String getIconurl() {
        return iconurl;
    }

    public String getName() {
        return name;
    }

    public String getOpenid() {
        return openid;
    }

    public String getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public String getUnionid() {
        return unionid;
    }
}
