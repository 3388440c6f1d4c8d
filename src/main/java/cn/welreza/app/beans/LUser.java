/*
 * Maps the logged-in user onto the luser table of the xUtils database, with mobile and utype as
 * columns.
 */
package cn.welreza.app.beans;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The logged-in user: the site's user info, as fastjson reads it.
 */
@Table(name = "luser")
public class LUser {
    /**
     * The key is not generated: the uid passed to setUid is the row id, so saving again with the
     * same uid updates that row.
     */
    @Column(name = "uid", isId = true, autoGen = false)
    private int uid;
    @Column(name = "mobile")
    private String mobile;
    //身份：0 未选择，其他为所选角色
    @Column(name = "utype")
    private String utype;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * utype is text, so a role reads as "2", not 2.
     */
    public String getUtype() {
        return utype;
    }

    public void setUtype(String utype) {
        this.utype = utype;
    }
}
