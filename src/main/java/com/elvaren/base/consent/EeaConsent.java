/*
 * Decides whether the user counts as being in the European Economic Area. updateConsent first
 * looks for a cached answer in default SharedPreferences and otherwise asks the Google consent
 * SDK, storing the answer with a timestamp. All state is static and shared, and a single listener
 * is told the result or the failure. isEeaLocale is a separate check that matches the device
 * locale's country against a fixed code list.
 */
package com.elvaren.base.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.elvaren.base.util.log.Logger;

import java.util.Locale;

public class EeaConsent {

    /**
     * Two-letter country codes, matched case-insensitively against
     * Locale.getDefault().getCountry().
     */
    private static final String[] EEA_COUNTRY_CODES = {
            "AT", // Austria
            "BE", // Belgium
            "BG", // Bulgaria
            "HR", // Croatia
            "CY", // Cyprus
            "CZ", // Czech Republic
            "DK", // Denmark
            "EE", // Estonia
            "FI", // Finland
            "FR", // France
            "DE", // Germany
            "GR", // Greece
            "HU", // Hungary
            "IS", // Iceland
            "IE", // Republic of Ireland
            "IT", // Italy
            "LV", // Latvia
            "LI", // Liechtenstein
            "LT", // Lithuania
            "LU", // Luxembourg
            "MT", // Malta
            "NL", // Netherlands
            "NO", // Norway
            "PL", // Poland
            "PT", // Portugal
            "RO", // Romania
            "SK", // Slovakia
            "SI", // Slovenia
            "ES", // Spain
            "SE", // Sweden
            "GB"  // United Kingdom
    };

    /**
     * Exactly one of the two methods is called for each lookup that updateConsent starts.
     */
    public interface ConsentListener {
        void onConsentResult(boolean isEea);
        void onConsentFailed();
    }

    private static ConsentListener listener;
    /**
     * Stays null until a lookup ends; once set, including to false after a failure, updateConsent
     * does nothing for the rest of the process.
     */
    private static Boolean eeaStatus;
    private static boolean consentLoaded;
    /**
     * Cached result of isEeaLocale, computed once per process.
     */
    private static Boolean eeaLocale;
    private static ConsentStatus consentStatus;

    public static void updateConsent(final Context context){
        if (eeaStatus == null){
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Cache hit: the listener is called synchronously inside this call, so it must be
            // registered beforehand to hear it.
            if (prefs.getBoolean("isConsentInformationUpdate", false)){
               eeaStatus = prefs.getBoolean("isEEA", false);
               consentLoaded = true;
               if (listener != null){
                   listener.onConsentResult(eeaStatus);
               }
               // Cached result expires after 50 days
               long saveDate = prefs.getLong("isSaveDate", System.currentTimeMillis());
               // One day is 86,400,000 ms, and 50 days is 4,320,000,000 ms, which is past the int
               // range, hence the long literal. A missing save date defaults to now, so such an
               // entry never counts as expired.
               long exceedDate = saveDate + 86400000L * 50;
               if (exceedDate <= System.currentTimeMillis()){
                   // An expired entry is still used for this run; only the stored keys are
                   // cleared, so the next process asks the SDK again.
                   prefs.edit().remove("isSaveDate").remove("isEEA").remove("isConsentInformationUpdate").apply();
               }
               return;
            }

            String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
            // Asynchronous request; exactly one of the two callbacks below runs later.
            ConsentInformation.getInstance(context).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // User's consent status successfully updated.
                    eeaStatus = ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
                    EeaConsent.consentStatus = consentStatus;
                    Logger.info("robin update eea : " + eeaStatus + " /  " +  consentStatus);
                    // Persisted with the time and a flag, so the next start takes the cached path.
                    prefs.edit().putLong("isSaveDate", System.currentTimeMillis()).putBoolean("isEEA", eeaStatus).putBoolean("isConsentInformationUpdate", true).apply();
                    consentLoaded = true;
                    if (listener != null){
                        listener.onConsentResult(eeaStatus);
                    }
                }
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.
                    eeaStatus = false;
                    Logger.e("robin eea : " + eeaStatus + " / " + errorDescription);
                    if (listener != null){
                        listener.onConsentFailed();
                    }
                }
            });
        }
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public static void setListener(ConsentListener listener){
        EeaConsent.listener = listener;
    }

    /** The status of the last answer from the consent SDK; null while none has arrived in this process. */
    public static ConsentStatus getConsentStatus(){
        return consentStatus;
    }

    public static boolean isEea(){
        Logger.debug("robin is EEA ?  : " + eeaStatus);
        // Reports false until a lookup has finished.
        return eeaStatus == null ? false : eeaStatus;
    }

    /*
        Checks whether the default locale's country is in the EEA country list.
     */
    public static boolean isEeaLocale(){
        // Locale changes after the first call are not seen, because the first answer is kept.
        if (eeaLocale == null){
            eeaLocale = false;
            try{
                String country = Locale.getDefault().getCountry();
                for (String code : EEA_COUNTRY_CODES){
                    if (code.equalsIgnoreCase(country)){
                        eeaLocale = true;
                        break;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return eeaLocale;
    }
}
