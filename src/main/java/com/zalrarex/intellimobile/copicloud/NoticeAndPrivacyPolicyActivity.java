package com.zalrarex.intellimobile.copicloud;

/**
 * Shows the legal notice and privacy policy, a page of the web host, like the terms of use.
 */
public class NoticeAndPrivacyPolicyActivity extends GeneralTermsOfUseActivity {

    @Override
    protected String getTitleText() {
        return "Aviso legal y política de privacidad";
    }

    @Override
    protected String getPath() {
        return "/aviso-legal-y-politica-de-privacidad";
    }
}
