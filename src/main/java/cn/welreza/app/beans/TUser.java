/*
 * Holds one cookie as a row of the tuser table. The caller picks each id, and AppTest expects ids
 * 1, 2, 3 and so on, in the cookie store's order.
 */
package cn.welreza.app.beans;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One stored session cookie; rows are numbered from 1.
 */
@Table(name = "tuser")
public class TUser {
    @Column(name = "id", isId = true, autoGen = false)
    private int id;
    @Column(name = "name")
    private String name;
    @Column(name = "value")
    private String value;

    /**
     * The no-argument form lets xUtils build rows it reads back.
     */
    public TUser() {
    }

    public TUser(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
