/*
 * Builds a parcelable set of telehealth onboarding settings that depends on the user's role.
 * Patients, free-secure-messaging users and everyone else each have a factory that loads the link
 * URLs from string resources and sets which screens to show. getForCurrentUser picks the factory.
 * CREATOR, the Parcel constructor and writeToParcel carry the object between components and must
 * keep the same field order. The only flag changed after construction is userInvoked, through
 * asUserInvoked.
 */
package com.fenrolio.android.login;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;

public class TelehealthOnboardingProperties implements Parcelable {

    /**
     * Lets the platform rebuild instances from a Parcel by delegating to the protected Parcel
     * constructor.
     */
    public static final Creator<TelehealthOnboardingProperties> CREATOR =
            new Creator<TelehealthOnboardingProperties>() {
                @Override
                public TelehealthOnboardingProperties createFromParcel(Parcel in) {
                    return new TelehealthOnboardingProperties(in);
                }

                @Override
                public TelehealthOnboardingProperties[] newArray(int size) {
                    return new TelehealthOnboardingProperties[size];
                }
            };

    /**
     * Patient profile: both URLs use the patient resources, and the intro, patient completion and
     * upgrade flags are on; showSsuComplete stays false.
     */
    public static TelehealthOnboardingProperties getPatient(Context context) {
        TelehealthOnboardingProperties handler = new TelehealthOnboardingProperties();
        handler.urlWhyAllow = context.getString(R.string.Url_Telehealth_WhyAllow_Patients);
        handler.urlDevices = context.getString(R.string.Url_Telehealth_Devices_Patients);
        handler.showIntro = true;
        // The chained assignment sets both flags to true.
        handler.showPatientComplete = handler.allowOnUpgrade = true;
        return handler;
    }

    /**
     * SSU profile: the non-patient why-allow URL, the SSU devices URL and only the SSU completion
     * flag; the intro and upgrade flags stay false.
     */
    public static TelehealthOnboardingProperties getSsu(Context context) {
        TelehealthOnboardingProperties handler = new TelehealthOnboardingProperties();
        handler.urlWhyAllow = context.getString(R.string.Url_Telehealth_WhyAllow_NonPatients);
        handler.urlDevices = context.getString(R.string.Url_Telehealth_Devices_SSU);
        handler.showSsuComplete = true;
        return handler;
    }

    /**
     * Fallback profile: only the why-allow URL is set, so getDevicesUrl returns null and every
     * flag is false.
     */
    public static TelehealthOnboardingProperties getOther(Context context) {
        TelehealthOnboardingProperties handler = new TelehealthOnboardingProperties();
        handler.urlWhyAllow = context.getString(R.string.Url_Telehealth_WhyAllow_NonPatients);
        return handler;
    }

    /**
     * The patient check runs first, so a patient is given the patient profile whatever the product
     * line.
     */
    public static TelehealthOnboardingProperties getForCurrentUser(Context context) {
        if (RoleUtils.isPatient(context)) {
            return TelehealthOnboardingProperties.getPatient(context);
        } else {
            boolean isFreeSecureMessaging = PMDUtils.isFreeSecureMessagingProductLine(context);
            if (isFreeSecureMessaging) {
                return TelehealthOnboardingProperties.getSsu(context);
            } else {
                return TelehealthOnboardingProperties.getOther(context);
            }
        }
    }

    private boolean showIntro;
    private boolean showPatientComplete;
    private boolean showSsuComplete;

    private boolean allowOnUpgrade;

    /**
     * No factory sets this; it starts false and changes only through asUserInvoked or a Parcel.
     */
    private boolean userInvoked;

    private String urlWhyAllow;
    private String urlDevices;

    /**
     * Private, so instances come only from the factories or from a Parcel.
     */
    private TelehealthOnboardingProperties() {}

    /**
     * Reads the two strings and then five bytes in exactly the order writeToParcel writes them,
     * with any nonzero byte meaning true; reordering either side would shift values between
     * fields.
     */
    protected TelehealthOnboardingProperties(Parcel in) {
        urlWhyAllow = in.readString();
        urlDevices = in.readString();
        showIntro = in.readByte() != 0;
        showPatientComplete = in.readByte() != 0;
        showSsuComplete = in.readByte() != 0;
        userInvoked = in.readByte() != 0;
        allowOnUpgrade = in.readByte() != 0;
    }

    public String getWhyAllowUrl() {
        return urlWhyAllow;
    }

    public String getDevicesUrl() {
        return urlDevices;
    }

    public boolean showIntro() {
        return showIntro;
    }

    public boolean showPatientComplete() {
        return showPatientComplete;
    }

    public boolean showSsuComplete() {
        return showSsuComplete;
    }

    /**
     * Whether the user is finishing up an explicitly user-invoked onboarding
     */
    public void asUserInvoked(boolean val) {
        userInvoked = val;
    }

    public boolean isUserInvoked() {
        return userInvoked;
    }

    /**
     * When a user relaunches the app after it's been updated, should we allow the telehealth welcome to appear?
     */
    public boolean allowOnUpgrade() {
        return allowOnUpgrade;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean becomes one byte, 1 or 0, and the order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(urlWhyAllow);
        dest.writeString(urlDevices);
        dest.writeByte((byte) (showIntro ? 1 : 0));
        dest.writeByte((byte) (showPatientComplete ? 1 : 0));
        dest.writeByte((byte) (showSsuComplete ? 1 : 0));
        dest.writeByte((byte) (userInvoked ? 1 : 0));
        dest.writeByte((byte) (allowOnUpgrade ? 1 : 0));
    }
}
