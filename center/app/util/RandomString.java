package util;

import java.security.SecureRandom;

/**
 * Random strings of letters and digits, e.g. for generated passwords.
 */
public class RandomString {

    private static final String SYMBOLS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final SecureRandom random = new SecureRandom();

    public static String generate(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
        }
        return result.toString();
    }
}
