/*
 * Caches four AppConfig values at construction: the timestamps, avatars and compact-view flags and
 * the theme name. Each setter updates its field, writes the same value to AppConfig and calls
 * save, so changes persist one at a time; getters return the cached field. The settings route is
 * only stored for callers and does not affect these values.
 */
package app.account;

import unnamed.AppConfig;
import unnamed.RequestState;
import unnamed.WeakObservable;

/**
 * Holds preferences stored in the app configuration and a settings route.
 */
public class PrivacySettings extends WeakObservable implements RouteProvider {
	
	private boolean marketingEnabled;
	private boolean crashReportsEnabled;
	private boolean personalizedAds;
	private String profileName;
	private RequestState settingsRoute;

	public PrivacySettings() {
		load();
	}
	
	/**
	 * Read only here; changes made later directly through AppConfig are not seen by the getters.
	 */
	private void load(){
		this.marketingEnabled = AppConfig.getInstance().isShowTimestamps();
		this.crashReportsEnabled = AppConfig.getInstance().isShowAvatars();
		this.personalizedAds = AppConfig.getInstance().isCompactView();
		this.profileName = AppConfig.getInstance().getThemeName();
	}
	
	public void setSettingsRoute(RequestState route){
		this.settingsRoute = route;
	}
	
	@Override
	public RequestState getFirstRoute() {
		return this.settingsRoute;
	}

    @Override
	public boolean hasSettingsRoute() {
		// Both this and getFirstRoute use settingsRoute, which stays null until setSettingsRoute
		// is called.
		return settingsRoute != null;
	}

	public boolean isMarketingEnabled() {
		return marketingEnabled;
	}
	
	public void setMarketingEnabled(boolean marketingEnabled) {
		// None of the setters notify observers, unlike AccountSettings.setNotificationsEnabled.
		this.marketingEnabled = marketingEnabled;
		
		AppConfig.getInstance().setShowTimestamps(this.marketingEnabled);
		AppConfig.getInstance().save();
	}

	public boolean isCrashReportsEnabled() {
		return crashReportsEnabled;
	}
	
	public void setCrashReportsEnabled(boolean crashReportsEnabled) {
		this.crashReportsEnabled = crashReportsEnabled;
		
		AppConfig.getInstance().setShowAvatars(crashReportsEnabled);
		AppConfig.getInstance().save();
	}

	public boolean isPersonalizedAds() {
		return personalizedAds;
	}
	
	public void setPersonalizedAds(boolean personalizedAds) {
		this.personalizedAds = personalizedAds;
		
		AppConfig.getInstance().setCompactView(personalizedAds);
		AppConfig.getInstance().save();
	}

	public String getProfileName() {
		return profileName;
	}
	
	public void setProfileName(String profileName) {
		this.profileName = profileName;
		
		AppConfig.getInstance().setThemeName(profileName);
		AppConfig.getInstance().save();
	}
}
