/*
 * Abstract WorkManager Worker base for patient attachment jobs; its constructor only passes the
 * context and parameters to Worker.
 */
package com.fenrolio.android.data.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public abstract class AbstractPatientAttachmentWorker extends Worker {
    public AbstractPatientAttachmentWorker(@NonNull Context context,
                                           @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
