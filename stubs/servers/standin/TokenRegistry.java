/*
 * Stand-in shared by the stand-in servers (not part of the app): the access tokens that the sign-in stand-in
 * issues and that the video platform stand-in accepts. Tokens live in memory for the life of the JVM.
 */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TokenRegistry {
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();

    private TokenRegistry() {
    }

    /** Issues a new token for the account. */
    public static String issue(String account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        ACCOUNTS.put(token, account);
        return token;
    }

    /** The account the token was issued for, or null for an unknown or revoked token. */
    public static String accountOf(String token) {
        return token == null ? null : ACCOUNTS.get(token);
    }

    public static void revoke(String token) {
        if (token != null) {
            ACCOUNTS.remove(token);
        }
    }
}
