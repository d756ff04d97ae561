package com.fenrolio.android.invites;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.ServerPostHelper;
import com.fenrolio.android.common.observable.TrackedObservable;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.util.Threading;

import java.io.IOException;

public class ResendInviteRequest {

    private static final String ENDPOINT = "/mobilepatient/resend";

    /**
     * Marks a Result built from an exception; its boxed responseCode is null, so callers must
     * check before unboxing.
     */
    public static final Integer RESPONSE_CODE_NONE = null;

    private Params params;
    private Context context;

    public ResendInviteRequest(long patientId, Context context) {
        this.params = new Params(patientId);
        // Keeps only the application context so the background work does not hold an Activity
        // alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns at once. The Result arrives later through onNext from a background thread, with one
     * Result on each path.
     */
    public TrackedObservable<Result> resendInvite() {
        TrackedObservable<Result> observable = new TrackedObservable<>();

        ServerPostHelper httpHelper = new ServerPostHelper(ENDPOINT);

        // Init runs on the database thread because it can throw EncryptionException. Network work
        // is queued only after init succeeds, since writeAsJson needs an initialised helper.
        Threading.runDatabaseWork(() -> {
            try {
                httpHelper.init(context);
                Threading.runNetworkWork(() -> {
                    try {
                        httpHelper.writeAsJson(params);
                        int responseCode = httpHelper.getConnection().getResponseCode();
                        observable.onNext(resultFromResponseCode(responseCode));
                    } catch (IOException e) {
                        observable.onNext(new Result(e));
                    }
                });
            } catch (IOException | EncryptionException e) {
                observable.onNext(new Result(e));
            }
        });

        return observable;
    }

    private Result resultFromResponseCode(int responseCode) {
        // Any 2xx code counts as success, for example 204.
        if (responseCode >= 200 && responseCode < 300) {
            return new Result(ResultStatus.SUCCESS, responseCode);
        }

        Result result;

        switch (responseCode) {
            case 400:
                result = new Result(ResultStatus.NO_CELL_PHONE, responseCode);
                break;
            case 412:
                result = new Result(ResultStatus.ILLEGAL_STATE, responseCode);
                break;
            case 500:
                result = new Result(ResultStatus.SERVER_ERROR, responseCode);
                break;
            // Every other code, including redirects and 401, is logged and reported as
            // UNKNOWN_ERROR.
            default:
                String logMessage = "Unrecognized response code from server: " + responseCode;
                PMDUtils.logWarning(new Exception(logMessage), logMessage);
                result = new Result(ResultStatus.UNKNOWN_ERROR, responseCode);
                break;
        }

        return result;
    }

    public enum ResultStatus {
        SUCCESS,
        NO_CELL_PHONE,
        ILLEGAL_STATE,
        SERVER_ERROR,
        EXCEPTION,
        UNKNOWN_ERROR
    }

    public static class Result {
        public final ResultStatus status;
        public final Integer responseCode;
        public final Exception exception;

        public Result(ResultStatus status, Integer responseCode) {
            this.status = status;
            this.responseCode = responseCode;
            this.exception = null;
        }

        public Result(Exception exception) {
            this.status = ResultStatus.EXCEPTION;
            this.responseCode = RESPONSE_CODE_NONE;
            this.exception = exception;
        }
    }

    static class Params {
        final long patientId;
        Params(long patientId) {
            this.patientId = patientId;
        }
    }

}
