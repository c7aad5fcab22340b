package com.vellatia.sdk.core;

/**
 * Its ids are read on every buildEventParams call, so changes show up in the next event.
 */
public class Session {
  public String userInfo;
  public String customerUserId;

  public String appsflyerDeviceId;

  /** The user service's domain: requests go to https://user.{baseUrl}/user-api/... */
  public String baseUrl;
}
