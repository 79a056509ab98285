// Stand-in for the application-server platform: random session ids (32 hex characters).
package jeus.util;

import java.security.SecureRandom;

public class SecureSessionIdGenerator {
    private static final SecureRandom random = new SecureRandom();

    public static String generateId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(32);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
