package com.tellevel.astrachat.views.options;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.tellevel.astrachat.views.ViewActivityBase;

import com.melreno.astrachat.AppResources;

import app.account.PrivacySettings;
import unnamed.ExecutableCommand;

/**
 * Notification settings as AndroidNotificationSupport reads them: notify, vibrate, sound and the ringtone; each change
 * is saved at once, the ringtone when leaving the screen.
 */
public class NotificationSettingsViewActivity extends ViewActivityBase {

    private PrivacySettings model;
    private ExecutableCommand backCommand;
    private boolean initialized;

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.notification_settings;
    }

    @Override
    protected void updateViewFromModel() {
        if (initialized || model == null) {
            return;
        }
        initialized = true;

        CheckBox notify = (CheckBox) findViewById(AppResources.Ids.notification_show);
        notify.setChecked(model.isMarketingEnabled());
        notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                model.setMarketingEnabled(checked);
            }
        });
        CheckBox vibrate = (CheckBox) findViewById(AppResources.Ids.notification_vibrate);
        vibrate.setChecked(model.isCrashReportsEnabled());
        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                model.setCrashReportsEnabled(checked);
            }
        });
        CheckBox sound = (CheckBox) findViewById(AppResources.Ids.notification_sound);
        sound.setChecked(model.isPersonalizedAds());
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                model.setPersonalizedAds(checked);
            }
        });
        ((EditText) findViewById(AppResources.Ids.notification_ringtone)).setText(model.getProfileName());
    }

    public void setModel(PrivacySettings model) {
        this.model = model;
    }

    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    @Override
    public void onBackPressed() {
        if (model != null) {
            String ringtone = ((EditText) findViewById(AppResources.Ids.notification_ringtone)).getText().toString().trim();
            if (!ringtone.equals(model.getProfileName())) {
                model.setProfileName(ringtone);
            }
        }
        if (backCommand != null && backCommand.canExecute()) {
            backCommand.execute();
        } else {
            super.onBackPressed();
        }
    }
}
