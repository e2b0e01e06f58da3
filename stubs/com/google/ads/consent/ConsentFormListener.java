/*
 * Stand-in for the ads consent SDK (com.google.android.ads.consent:consent-library), which is not
 * served here. The status is kept in the app's SharedPreferences; the form is a plain dialog.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }

}
