package com.fenrolio.android.sync;

/**
 * Marker interface for sync services.
 */
public interface SyncService
{
}
