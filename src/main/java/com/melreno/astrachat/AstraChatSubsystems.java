/*
 * Sets global configuration and services before handing over to the Subsystems base. Static
 * AppConfig and controller flags are assigned first, then super.initializeDefaults runs. Next a
 * DeviceInfo is built, used for the HTTP user agent and registered in ServiceContainer along with
 * a ServerClient factory. Only then does super.configure run. Notification support is registered
 * last, after the base configuration.
 */
package com.melreno.astrachat;

import device.AndroidDeviceInfo;

import com.tellevel.mangga.AndroidApplication;
import com.tellevel.mangga.Subsystems;

import config.HttpConnection;

import connection.ConnectionTask;

import device.DeviceInfo;

import platform.AndroidPresenter;

import app.mapping.ViewClassRegistry;

import app.util.AppStrings;

import unnamed.AccountTypes;
import unnamed.AppConfig;
import unnamed.AvatarLoader;
import unnamed.Element2;
import unnamed.ObjectFactory;
import unnamed.RosterRouteController;
import unnamed.ServerClient;
import unnamed.ServiceContainer;
import unnamed.SetupRouteController;
import unnamed.TaskProvider;
import com.tellevel.astrachat.os.AndroidNotificationSupport;
import unnamed.StatusListener;
import unnamed.FileSendTask;

/**
 * Initialize AstraChat subsystems
 *
 */
public class AstraChatSubsystems extends Subsystems {
	public AstraChatSubsystems(AndroidApplication a) {
		super(a);
	}

    @Override
    protected AndroidPresenter createPresenter() {
        return new ViewClassRegistry();
    }

	@Override
	public void configure() {
        Element2.setSerializeVersion((short)6840);

        // Stored as the decimal string of a long millisecond value.
        System.setProperty("APPLICATION_EXPIRES", String.valueOf(1580477264256L));

        AppConfig.appLabel = AppConfig.productName;
        AppConfig.upgradeUrl = "http://m.chatapp.example/download.aspx";
        AppConfig.autoStartEnabled = false;
        AppConfig.debugMode = false;
        AppConfig.clearOnExit = false;
        AppConfig.notifyEnabled = true;
        AppConfig.logTraffic = false;
        AppConfig.vibrateEnabled = false;

        AccountTypes.typeCount = 3;
        AppConfig.lastActivityClass = AstraChatMainActivity.class;
        RosterRouteController.rosterEnabled = false;
        SetupRouteController.skipCheck = true;
        AvatarLoader.avatarQuality = 200;

        super.initializeDefaults();

        // Receives the same short value that was given to Element2.setSerializeVersion above.
        DeviceInfo deviceInfo = new AndroidDeviceInfo(this.application, (short)6840);

        // Yields "AstraChat/" plus AppStrings.value, then vendor, device model and OS version,
        // separated by spaces.
        HttpConnection.setUserAgent(String.format("AstraChat/%s %s %s %s", AppStrings.value,
                deviceInfo.getVendor(),
                deviceInfo.getDeviceModel(),
                deviceInfo.getOsVersion()));

        ServiceContainer.registerInstance(DeviceInfo.class, deviceInfo);
        ServiceContainer.registerFactory(ServerClient.class, new ObjectFactory() {

            @Override
            public Object create() {
                // Each outer create returns a new TaskProvider, whose own factory builds a new
                // ConnectionTask bound to the application on every call.
                return new TaskProvider(new ObjectFactory() {

                    @Override
                    public Object create() {
                        return new ConnectionTask(application);
                    }
                });
            }
        });

		super.configure();

        // One instance is registered under both StatusListener and FileSendCallback, so lookups of
        // either interface get the same object.
        AndroidNotificationSupport notifications = new AndroidNotificationSupport(application);
        ServiceContainer.registerInstance(StatusListener.class, notifications);
        ServiceContainer.registerInstance(FileSendTask.FileSendCallback.class, notifications);
	}
}
