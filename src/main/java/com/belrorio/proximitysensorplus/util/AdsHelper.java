/*
 * Wraps the consent library's stored consent status and turns it into ad requests.
 * setConsentStatus writes PERSONALIZED or NON_PERSONALIZED to the ConsentInformation instance for
 * the context, isPersonalizedAds reads it back as a boolean, and getAdRequest builds either a
 * plain request or one that carries a network extras bundle.
 */
package com.belrorio.proximitysensorplus.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdsHelper {

    public static ConsentStatus getConsentStatus(Context context) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        return consentInformation.getConsentStatus();
    }

    public static void setConsentStatus(Context context, boolean isPersonalizedAds) {
        ConsentStatus consentStatus = isPersonalizedAds? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.setConsentStatus(consentStatus);
    }

    public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
        // A null status gives false, and so does every status other than PERSONALIZED, including
        // UNKNOWN, so callers fall back to the non-personalized request.
        if(consentStatus == null) return false;
        return consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    public static boolean isPersonalizedAds(Context context) {
        return isPersonalizedAds(getConsentStatus(context));
    }

    public static AdRequest getAdRequest(boolean isPersonalizedAds) {
        AdRequest adRequest;
        if(isPersonalizedAds) {
            adRequest = new AdRequest.Builder().build();
        } else {
            // The bundle with "npa" set to "1" is attached through AdMobAdapter, and only in the
            // non-personalized branch.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        return adRequest;
    }

}
