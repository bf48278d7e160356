/*
 * Keeps one session id for as long as the class stays loaded. The singleton is created eagerly
 * with the class, and its id is a random UUID with the four hyphens removed, leaving 32 hex
 * characters. The same string is returned on every call.
 */
package cn.sylatec.library.util;

import java.util.UUID;

/**
 * 统计会话：进程启动时生成一次会话号
 */
public class SessionInfo {

    private static final SessionInfo INSTANCE = new SessionInfo();

    private final String sessionId = UUID.randomUUID().toString().replace("-", "");

    public static SessionInfo get() {
        return INSTANCE;
    }

    public String getSessionId() {
        return sessionId;
    }
}
