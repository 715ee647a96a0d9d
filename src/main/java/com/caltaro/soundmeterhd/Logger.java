/*
 * Accepts a log message and discards it, since the method body is empty.
 */
package com.caltaro.soundmeterhd;

public class Logger {

    public static void log(String msg) {
    }
}
