package cn.com.chinatelecom.account.lib.base.model;

/**
 * Ties the log lines of one number-recognition attempt together.
 */
public class AuthSession {
    /**
     * The creation time in milliseconds is what identifies the session in log lines.
     */
    public final long startTime = System.currentTimeMillis();
}
