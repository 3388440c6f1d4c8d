package cn.welreza.app.utils;

import org.xutils.http.RequestParams;

/**
 * A request to the site's app API.
 */
public class NetParams extends RequestParams {
    public NetParams(String uri) {
        // Only passes the URI on; it adds no parameters or headers.
        super(uri);
    }
}
