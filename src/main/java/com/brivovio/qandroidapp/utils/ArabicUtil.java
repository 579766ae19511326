/*
 * Both public overloads turn the number into text with String.valueOf and then swap each ASCII
 * digit. Signs, the decimal point and letters such as an exponent's E stay as they are.
 */
package com.brivovio.qandroidapp.utils;

/**
 * Writes numbers with Persian digits (U+06F0 to U+06F9), e.g. 12 as "۱۲".
 */
public class ArabicUtil {

    private ArabicUtil() {
    }

    public static String convertDigits(int number) {
        return convertDigits(String.valueOf(number));
    }

    public static String convertDigits(double number) {
        return convertDigits(String.valueOf(number));
    }

    private static String convertDigits(String text) {
        StringBuilder converted = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Each digit keeps its offset from '0', so '7' becomes U+06F7.
            converted.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + (c - '0')) : c);
        }
        return converted.toString();
    }
}
