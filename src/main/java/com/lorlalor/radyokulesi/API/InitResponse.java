/*
 * Holds the init data the server sends: stations, genre tags, province groups, a store address, ad
 * maps and a set of server switches, filled by Gson from the JSON text carried inside
 * UncalculatedInitResponse. ServiceManager parses it, checks isValid, then attaches the outer
 * sequence with init before DataManager applies it. Most flags are ints the caller compares with
 * zero, and an absent key leaves 0. The nullable Boolean is the one setting that can tell an
 * absent key from false.
 */
package com.lorlalor.radyokulesi.API;

import com.google.gson.annotations.SerializedName;
import com.lorlalor.radyokulesi.model.ProvinceGroup;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.Tag;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The init data as the server sends it inside UncalculatedInitResponse. The sequence is not part
 * of it and is set with init.
 */
public class InitResponse {

    /**
     * Public and read directly; both maps stay null when their keys are missing from the JSON.
     */
    @SerializedName("adUnits")
    public HashMap<String, String> serverAdUnits;
    @SerializedName("launchAlert")
    public HashMap<String, String> launchAlertData;
    /**
     * The four fields without SerializedName are matched by their own names, so the JSON keys are
     * stations, tags, provinceGroups and storeUrl.
     */
    private ArrayList<Station> stations;
    private ArrayList<Tag> tags;
    private ArrayList<ProvinceGroup> provinceGroups;
    private String storeUrl;
    @SerializedName("banners")
    private int serverSettingBanners;
    @SerializedName("detailBanners")
    private int serverSettingDetailScreenBanners;
    @SerializedName("interstitials")
    private int serverSettingInterstitials;
    @SerializedName("interstitialInterval")
    private int serverSettingInterstitialInterval;
    @SerializedName("interstitialMercy")
    private int serverSettingInterstitialMercyPeriod;
    @SerializedName("inactivityNotifications")
    private int serverSettingInactivityNotificationsEnabled;
    /**
     * A Boolean rather than a boolean, so a missing key gives null instead of false.
     */
    @SerializedName("setActionsOverride")
    private Boolean serverSettingPlaybackNotificationSetActionsOverride;
    @SerializedName("admobOwner")
    private int serverSettingAdmobAccountOwner;
    /**
     * Read as a flag: ServiceManager stores it as disabled when the value is not 0.
     */
    @SerializedName("mediaButtonRestartDisabled")
    private int serverSettingMediaButtonRestartDisabled;
    /**
     * Transient, so Gson neither reads nor writes it, and it stays null until init is called.
     */
    private transient String sequence;

    public void init(String sequence) {
        this.sequence = sequence;
    }

    /**
     * Stations must be present and non-empty, while tags and provinceGroups only have to be
     * non-null. For example, "tags":[] passes, but an absent stations key or "stations":[] fails.
     */
    public boolean isValid() {
        return stations != null && stations.size() > 0 && tags != null && provinceGroups != null;
    }

    public String getSequence() {
        return sequence;
    }

    public ArrayList<Station> getStations() {
        return stations;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public ArrayList<ProvinceGroup> getProvinceGroups() {
        return provinceGroups;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public int getServerSettingBanners() {
        return serverSettingBanners;
    }

    public int getServerSettingDetailScreenBanners() {
        return serverSettingDetailScreenBanners;
    }

    public int getServerSettingInterstitials() {
        return serverSettingInterstitials;
    }

    public int getServerSettingInterstitialInterval() {
        return serverSettingInterstitialInterval;
    }

    public int getServerSettingInterstitialMercyPeriod() {
        return serverSettingInterstitialMercyPeriod;
    }

    public int getServerSettingInactivityNotificationsEnabled() {
        return serverSettingInactivityNotificationsEnabled;
    }

    public Boolean getServerSettingPlaybackNotificationSetActionsOverride() {
        return serverSettingPlaybackNotificationSetActionsOverride;
    }

    public int getServerSettingAdmobAccountOwner() {
        return serverSettingAdmobAccountOwner;
    }

    public int getServerSettingMediaButtonRestartDisabled() {
        return serverSettingMediaButtonRestartDisabled;
    }
}
