package com.vellatia.sdk.config;

import java.util.concurrent.TimeUnit;

/**
 * Default values for the Vellatia SDK.
 *
 */
public abstract class Defaults {
    /** Default timeout in milliseconds. */
    public static Integer pollTimeout = (int) TimeUnit.SECONDS.toMillis(10);
    /** Default timeout in milliseconds. */
    public static Integer sendTimeout = (int) TimeUnit.SECONDS.toMillis(10);
    /** Default connect timeout in milliseconds. */
    public static Integer connectTimeout = (int) TimeUnit.SECONDS.toMillis(30);
    /** Default read timeout in milliseconds. */
    public static Integer readTimeout = (int) TimeUnit.SECONDS.toMillis(20);
    /** Default buffer size. */
    public static Integer bufferSize = 16000;
    /** Default debug flag. */
    public static Boolean debugEnabled = true;
}
