package com.vellatia.sdk.network;

/**
 * Network values shared by the requests.
 */
public class NetworkConstants {
    public static int networkType;
}
