// Stand-in for the Google consent SDK's ConsentInformation: the location comes from the device's region setting
// (the country of its locale), never from the network; no consent is recorded, so the status stays UNKNOWN.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {

    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "GB", "IS", "LI", "NO");

    private static ConsentInformation instance;
    private final Context context;
    private boolean inEeaOrUnknown = true;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    /** Answers on the main thread, after the caller returns, as the SDK does. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final String country = context.getResources().getConfiguration().locale.getCountry();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (country == null || country.isEmpty()) {
                    inEeaOrUnknown = true;
                    listener.onFailedToUpdateConsentInfo("Could not determine the location: no region set");
                } else {
                    inEeaOrUnknown = EEA.contains(country.toUpperCase());
                    listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
                }
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEeaOrUnknown;
    }
}
