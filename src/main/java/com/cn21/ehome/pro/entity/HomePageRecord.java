/*
 * A serializable record that pairs a user key with home-page content stored as a JSON string, plus
 * an id. The no-argument constructor and the setters let the fields be filled one at a time, and
 * the three-argument constructor sets them all at once.
 */
package com.cn21.ehome.pro.entity;

import java.io.Serializable;

public class HomePageRecord implements Serializable {

    private static final long serialVersionUID = -8424037577440794897L;

    /**
     * Boxed Long, so the id can be null before one has been assigned.
     */
    private Long id;
    private String userKey;
    private String hpJsonStr;

    public HomePageRecord(Long id, String userKey, String hpJsonStr) {
        this.id = id;
        this.userKey = userKey;
        this.hpJsonStr = hpJsonStr;
    }

    public HomePageRecord() {
        super();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getHpJsonStr() {
        return hpJsonStr;
    }

    public void setHpJsonStr(String hpJsonStr) {
        this.hpJsonStr = hpJsonStr;
    }
}
