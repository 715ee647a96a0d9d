/*
 * Reverses a text encoding: base64-decodes the data, XORs the bytes with the password bytes
 * repeated as a key, and reads the result as UTF-8. Each conversion between String and bytes falls
 * back to the platform default charset if UTF-8 is unavailable.
 */
package com.caltaro.soundmeterhd;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class XorCodec {
    public static String decrypt(String data, String passwd) {
        byte[] passwordBytes;
        try {
            passwordBytes = passwd.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            passwordBytes = passwd.getBytes();
        }
        String result;
        try {
            result = new String(xor(base64Decode(data), passwordBytes), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            result = new String(xor(base64Decode(data), passwordBytes));
        }
        return result;
    }

    private static byte[] xor(byte[] input, byte[] secret) {
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; ++i) {
            // The key repeats, so with a 3-byte key input byte 4 is XORed with key byte 1.
            output[i] = (byte)(input[i] ^ secret[i % secret.length]);
        }
        return output;
    }

    private static byte[] base64Decode(String data) {
        byte[] decodedBytes;
        try {
            decodedBytes = data.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            decodedBytes = data.getBytes();
        }
        // Base64.DEFAULT accepts standard base64 text.
        return Base64.decode(decodedBytes, Base64.DEFAULT);
    }
}
