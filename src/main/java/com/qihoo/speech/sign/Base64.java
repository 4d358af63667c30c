/*
 * Encodes byte arrays as Base64 text with '=' padding. At class load a reverse lookup table is
 * also filled, mapping each alphabet character to its 6-bit value and '=' to 0.
 */
package com.qihoo.speech.sign;

import java.util.Arrays;

final class Base64 {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	private static final int[] DECODE_TABLE = new int[256];
	
	static {
		Arrays.fill(DECODE_TABLE, -1);
        for (int i = 0, iS = ALPHABET.length; i < iS; i++){
        	DECODE_TABLE[ALPHABET[i]] = i;
        }
     // Result for '=' Sign
        DECODE_TABLE['='] = 0;
	}
	
	private static char[] encodeChars(byte[] data, boolean withBreak) {
		int dLen = (data != null) ? data.length : 0;
        int sLen = dLen / 3 * 3;
        if (dLen == 0)
            return new char[0];
        // The output length rounds up to whole 4-character groups; for example, 4 input bytes give
        // ((4-1)/3+1)<<2 = 8 characters.
        int eLen = ((dLen - 1) / 3 + 1) << 2;
        // Number of trailing bytes that do not fill a whole group of three
        int left = dLen - sLen;
        // With breaks on, two characters (CR LF) are reserved for each full 76-character line; an
        // eLen of 80 adds ((80-1)/76)<<1 = 2.
        int cLen = eLen + (withBreak ? ((eLen - 1) / 76) << 1 : 0);
        char[] ret = new char[cLen];
        int s = 0, d = 0, cc = 0;
        while (s < sLen) {
            int i = ((data[s++] & 0xff) << 16) | ((data[s++] & 0xff) << 8)
                    | (data[s++] & 0xff);
            ret[d++] = ALPHABET[(i >>> 18) & 0x3f];
            ret[d++] = ALPHABET[(i >>> 12) & 0x3f];
            ret[d++] = ALPHABET[(i >>> 6) & 0x3f];
            ret[d++] = ALPHABET[i & 0x3f];
            // 19 groups of 4 characters fill one 76-character line, and the d < cLen - 2 check
            // leaves out a break when no characters follow it.
            if (withBreak && ++cc == 19 && d < cLen - 2) {
                ret[d++] = '\r';
                ret[d++] = '\n';
                cc = 0;
            }
        }
        if (left > 0) {
            // The first tail byte lands in bits 10-17 and the optional second in bits 2-9. One
            // leftover byte yields two symbols plus "==", and two leftover bytes yield three
            // symbols plus "=".
            int i = ((data[sLen] & 0xff) << 10)
                    | (left == 2 ? ((data[dLen - 1] & 0xff) << 2) : 0);
            ret[cLen - 4] = ALPHABET[i >> 12];
            ret[cLen - 3] = ALPHABET[(i >>> 6) & 0x3f];
            ret[cLen - 2] = left == 2 ? ALPHABET[i & 0x3f] : '=';
            ret[cLen - 1] = '=';
        }
        return ret;
	}
	
    public static final String encode(byte[] data, boolean withBreak) {
    	return new String(encodeChars(data, false));
    }
}
