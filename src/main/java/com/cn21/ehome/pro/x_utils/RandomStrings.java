/*
 * Builds random strings by drawing each character independently from a CharSet's alphabet with a
 * SecureRandom, returning null instead of throwing when anything fails.
 */
package com.cn21.ehome.pro.x_utils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RandomStrings {

    /**
     * A length of 0 or less gives an empty string; an empty alphabet makes nextInt(0) throw, and
     * the catch turns that into null.
     */
    public static String generate(int length, CharSet format) throws NoSuchAlgorithmException {
        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            StringBuilder stringBuffer = new StringBuilder();
            for (int i = 0; i < length; i++) {
                int number = secureRandom.nextInt(format.getFormat().length());
                stringBuffer.append(format.getFormat().charAt(number));
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * setFormat changes the shared enum constant, so every later generate call with that CharSet
     * uses the new alphabet.
     */
    public static enum CharSet {
        LETTER_NUMBER("abcdefghijklmnopqrstuvwxyz1234567890"),
        NUMBER("1234567890");

        String format;

        CharSet(String format) {
            this.format = format;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

    }
}
