/*
 * Edit-profile activity whose encrypt call does nothing while preventEncrypt is set and which
 * reports that it cannot unlock.
 */
package com.tellevel.astrachat.views.setup.astrachatclient;

import com.tellevel.astrachat.views.setup.EditProfileViewActivity;

public class AstraChatEditProfileViewActivity extends EditProfileViewActivity {

    /**
     * Skips encryption while preventEncrypt is set
     */
    @Override
    public void encrypt() {
        if (this.preventEncrypt) {
            return;
        }
        super.encrypt();
    }

    @Override
    protected boolean canUnlockFromThisActivity() {
        // Always false, so this activity never claims it can unlock.
        return false;
    }
}
