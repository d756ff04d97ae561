/*
 * Immutable outcome of a remote password save: HTTP status, strength code for getPasswordMessage,
 * server device id and a device-unauthorized flag.
 */
package com.fenrolio.android;

public class SavePasswordResult {

  public final int statusCode;
  public final int strengthResult;
  public final long serverDeviceId;
  public final boolean deviceUnauthorized;

  public SavePasswordResult(
      final int statusCode,
      final int strengthResult,
      final long serverDeviceId,
      final boolean deviceUnauthorized) {
    this.statusCode = statusCode;
    this.strengthResult = strengthResult;
    this.serverDeviceId = serverDeviceId;
    this.deviceUnauthorized = deviceUnauthorized;
  }
}
