/* Part of the sign-in SDK stand-in (see UMShareAPI): the platforms the app signs in with. */
package com.umeng.socialize.bean;

/**
 * Only three constants here, unlike UMeng's enum, which lists many platforms.
 */
public enum SHARE_MEDIA {
    WEIXIN, SINA, QQ
}
