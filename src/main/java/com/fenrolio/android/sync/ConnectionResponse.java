/*
 * Immutable result of one sync request: the HTTP status, the body bytes and the values parsed from
 * pmd* response headers. Static predicates classify status codes: 401 for bad credentials, 409 for
 * an unauthorized device and 429 for too many requests. Instance versions apply them to the stored
 * code.
 */
package com.fenrolio.android.sync;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ConnectionResponse {

    /**
     * Holds the array passed to the constructor, and getRawData returns that same reference. It
     * must be non-null for getDataInputStream.
     */
    private final byte[] data;
    private final int httpCode;
    private final boolean isReadyForSync;
    private final boolean isKeepSyncing;
    private final long newDeviceId;
    private final String upgradeUrl;
    private final boolean isUpgradeMandatory;
    private final String upgradeVersionName;
    private String eligibilityErrors;
    private String eligibilityWarnings;
    private String newFeatureUrl;

    public ConnectionResponse(int httpCode, byte[] data, boolean isReadyForSync, boolean isKeepSyncing, long newDeviceId, String upgradeUrl, boolean isUpgradeMandatory, String upgradeVersionName, String eligibilityErrors, String eligibilityWarnings, String newFeatureUrl) {
        this.httpCode = httpCode;
        this.data = data;
        this.isReadyForSync = isReadyForSync;
        this.isKeepSyncing = isKeepSyncing;
        this.newDeviceId = newDeviceId;
        this.upgradeUrl = upgradeUrl;
        this.isUpgradeMandatory = isUpgradeMandatory;
        this.upgradeVersionName = upgradeVersionName;
        this.eligibilityErrors = eligibilityErrors;
        this.eligibilityWarnings = eligibilityWarnings;
        this.newFeatureUrl = newFeatureUrl;
    }

    public static boolean isBadUsernamePassword(int httpCode) {
        return httpCode == 401;
    }

    public static boolean isDeviceUnauthorized(int httpCode) {
        return httpCode == 409;
    }

    public static boolean isTooManyRequests(int httpCode) {
        return httpCode == 429;
    }

    public final int getHttpCode() {
        return this.httpCode;
    }

    public final boolean isHttpSuccess() {
        // True for any 2xx code, including the ones for which Connection returns an empty body.
        return this.httpCode >= 200 && this.httpCode < 300;
    }

    public final boolean isBadUsernamePassword() {
        return isBadUsernamePassword(this.httpCode);
    }

    public final boolean isDeviceUnauthorized() {
        return isDeviceUnauthorized(this.httpCode);
    }

    public final boolean isTooManyRequests() {
        return isTooManyRequests(this.httpCode);
    }

    public final byte[] getRawData() {
        return this.data;
    }

    public final DataInputStream getDataInputStream() {
        // Builds a new stream on every call, so each reader starts at byte 0, and readers do not
        // affect one another.
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public final boolean isServerReadyForSync() {
        return this.isReadyForSync;
    }

    public final boolean isKeepSyncing() {
        return this.isKeepSyncing;
    }

    public final long getNewDeviceId() {
        return this.newDeviceId;
    }

    public final String getUpgradeUrl() {
        return this.upgradeUrl;
    }

    public final boolean isUpgradeMandatory() {
        return this.isUpgradeMandatory;
    }

    public final String getUpgradeVersionName() {
        return this.upgradeVersionName;
    }

    public final String getEligibilityErrors() {
        return this.eligibilityErrors;
    }

    public final String getEligibilityWarnings() {
        return this.eligibilityWarnings;
    }

    public String getNewFeatureUrl() {
        return this.newFeatureUrl;
    }
}
