/*
 * Builds the shared request body that describes the running app, the device and the local clock,
 * as three nested objects that each render themselves as JSON. The outer constructor fills Device
 * and then AppInfo from a Context, while Location is created by its field initialiser, so its time
 * and zone reflect the moment the instance was built. toJson nests the three parts under
 * "location", "device" and "appInfo", and the setters let any part be replaced before serialising.
 * Failures while reading package data are swallowed, which leaves the affected fields at their
 * defaults.
 */
package com.jalnenor.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ms.config.CloudConfigReader;
import ms.util.AppUtils;
import ms.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * toJson dereferences all three parts, so each setter must be given a non-null value.
 */
public class CommonParams implements Serializable {

    private static final long serialVersionUID = -7532524071570643820L;
    private AppInfo appInfo;
    private Device device;
    private Location location = new Location();

    /**
     * module and product start at 1 and 22210 and change only through their setters.
     */
    public static class AppInfo {
        private String channelId;
        private long installTime;
        private int module = 1;
        private String packageName;
        private int product = 22210;
        private long updateTime;
        private String versionCode;
        private String versionName;

        /**
         * The values are read in order inside one try block, so if a step throws, for example
         * getPackageInfo failing its lookup, the later fields stay null or 0 and the object is
         * still returned.
         */
        AppInfo(Context context) {
            try {
                this.packageName = context.getPackageName();
                this.channelId = CloudConfigReader.getChannelId();
                // The numeric version code is stored as text by concatenating it with an empty
                // string.
                this.versionCode = "" + AppUtils.getVersionCode(context, context.getPackageName());
                this.versionName = context.getPackageManager().getPackageInfo(this.packageName, 0).versionName;
                this.installTime = AppUtils.getInstallTime(context, this.packageName);
                this.updateTime = AppUtils.getUpdateTime(context, this.packageName);
            } catch (Exception e) {
            }
        }

        public String getChannelId() {
            return this.channelId;
        }

        public long getInstallTime() {
            return this.installTime;
        }

        public int getModule() {
            return this.module;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public int getProduct() {
            return this.product;
        }

        public long getUpdateTime() {
            return this.updateTime;
        }

        public String getVersionCode() {
            return this.versionCode;
        }

        public String getVersionName() {
            return this.versionName;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public void setInstallTime(long installTime) {
            this.installTime = installTime;
        }

        public void setModule(int module) {
            this.module = module;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setProduct(int product) {
            this.product = product;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        /**
         * Keys mirror the field names. Android's JSONObject.put drops a key whose value is null,
         * so a missing channelId or versionName is left out rather than written as JSON null.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("product", this.product);
                result.put("module", this.module);
                result.put("packageName", this.packageName);
                result.put("channelId", this.channelId);
                result.put("versionCode", this.versionCode);
                result.put("versionName", this.versionName);
                result.put("installTime", this.installTime);
                result.put("updateTime", this.updateTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * clientId is taken from CloudConfigReader when the object is created, by the field
     * initialiser, before the constructor body runs.
     */
    public static class Device {
        private String clientId = CloudConfigReader.getClientId();
        private String ip;
        private String locale;
        private String mccCode;
        private String newsCountry;

        /**
         * locale has no initialiser, so it is still null here and the empty check always passes.
         * newsCountry and ip start as empty strings and only get other values through their
         * setters.
         */
        Device(Context context) {
            this.mccCode = DeviceUtils.getMccCode(context);
            Locale locale = Locale.getDefault();
            // The default Locale's toString gives a form such as "en_US".
            if (TextUtils.isEmpty(this.locale)) {
                this.locale = locale.toString();
            }
            this.newsCountry = "";
            this.ip = "";
        }

        public String getClientId() {
            return this.clientId;
        }

        public String getIp() {
            return this.ip;
        }

        public String getLocale() {
            return this.locale;
        }

        public String getMccCode() {
            return this.mccCode;
        }

        public String getNewsCountry() {
            return this.newsCountry;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public void setMccCode(String mccCode) {
            this.mccCode = mccCode;
        }

        public void setNewsCountry(String newsCountry) {
            this.newsCountry = newsCountry;
        }

        /**
         * As in AppInfo, a null field such as mccCode is left out of the output instead of being
         * written as null.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("clientId", this.clientId);
                result.put("locale", this.locale);
                result.put("newsCountry", this.newsCountry);
                result.put("ip", this.ip);
                result.put("mccCode", this.mccCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Coordinates and accuracy are not set by the constructor and stay 0 unless a setter is
     * called. toJson sends only the two time fields.
     */
    public static class Location {
        private float accuracy;
        private double altitude;
        private double latitude;
        /**
         * The pattern gives fourteen digits from year down to second, formatted with the default
         * locale and time zone at construction time.
         */
        private String localTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        private String localZone;
        private double longitude;

        /**
         * getOffset includes daylight saving for the current instant. For example, 19800000 ms /
         * 1000 / 60 = 330, and -18000000 ms gives -300 because integer division truncates toward
         * zero.
         */
        Location() {
            Calendar c = Calendar.getInstance();
            // Time zone offset in minutes
            this.localZone = c.getTimeZone().getOffset(c.getTimeInMillis()) / 1000 / 60 + "";
        }

        public float getAccuracy() {
            return this.accuracy;
        }

        public double getAltitude() {
            return this.altitude;
        }

        public double getLatitude() {
            return this.latitude;
        }

        public String getLocalTime() {
            return this.localTime;
        }

        public String getLocalZone() {
            return this.localZone;
        }

        public double getLongitude() {
            return this.longitude;
        }

        public void setAccuracy(float accuracy) {
            this.accuracy = accuracy;
        }

        public void setAltitude(double altitude) {
            this.altitude = altitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLocalTime(String localTime) {
            this.localTime = localTime;
        }

        public void setLocalZone(String localZone) {
            this.localZone = localZone;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        /**
         * latitude, longitude, altitude and accuracy are not written, so setting them has no
         * effect on the request body.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("localTime", this.localTime);
                result.put("localZone", this.localZone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * location was already filled by its field initialiser before this body runs.
     */
    public CommonParams(Context context) {
        this.device = new Device(context);
        this.appInfo = new AppInfo(context);
    }

    public AppInfo getAppInfo() {
        return this.appInfo;
    }

    public Device getDevice() {
        return this.device;
    }

    public Location getLocation() {
        return this.location;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * The nested objects are built fresh on each call, so changes made through setters after
     * construction are reflected.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("location", this.location.toJson());
            result.put("device", this.device.toJson());
            result.put("appInfo", this.appInfo.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
