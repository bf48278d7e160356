// Stand-in for the Sina Weibo SDK (3.x and 4.x): the error of an authorization.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
