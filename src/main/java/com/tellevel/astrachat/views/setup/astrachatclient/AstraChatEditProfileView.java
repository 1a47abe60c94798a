/*
 * Points the inherited edit-profile presenter at AstraChatEditProfileViewActivity as the view to
 * show; all other behaviour comes from EditProfilePresenter.
 */
package com.tellevel.astrachat.views.setup.astrachatclient;

import com.tellevel.astrachat.views.ViewContract;
import com.tellevel.astrachat.views.setup.EditProfilePresenter;

public class AstraChatEditProfileView extends EditProfilePresenter {

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return AstraChatEditProfileViewActivity.class;
    }
}
