/*
 * Stand-in for the Urbanairship SDK (not served by the registry): only the members the app calls.
 * It records what it is told, for tests to read; no network, no push, no UI.
 */
package com.urbanairship;

public class AirshipConfigOptions {

    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public boolean inProduction;
    public String[] urlAllowList;
    public String fcmSenderId;
    public String notificationChannel;
    public boolean dataCollectionOptInEnabled;
    public boolean analyticsEnabled;
    public int developmentLogLevel;
    public int productionLogLevel;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AirshipConfigOptions options = new AirshipConfigOptions();

        public Builder setDevelopmentAppKey(String value) { options.developmentAppKey = value; return this; }

        public Builder setDevelopmentAppSecret(String value) { options.developmentAppSecret = value; return this; }

        public Builder setProductionAppKey(String value) { options.productionAppKey = value; return this; }

        public Builder setProductionAppSecret(String value) { options.productionAppSecret = value; return this; }

        public Builder setInProduction(boolean value) { options.inProduction = value; return this; }

        public Builder setUrlAllowList(String[] value) { options.urlAllowList = value; return this; }

        public Builder setFcmSenderId(String value) { options.fcmSenderId = value; return this; }

        public Builder setNotificationChannel(String value) { options.notificationChannel = value; return this; }

        public Builder setDataCollectionOptInEnabled(boolean value) { options.dataCollectionOptInEnabled = value; return this; }

        public Builder setAnalyticsEnabled(boolean value) { options.analyticsEnabled = value; return this; }

        public Builder setDevelopmentLogLevel(int value) { options.developmentLogLevel = value; return this; }

        public Builder setProductionLogLevel(int value) { options.productionLogLevel = value; return this; }

        /**
         * This stub's build hands back the one object the builder fills, so setters called after
         * build still change it; the Airship SDK's builder creates a new options object on each
         * build.
         */
        public AirshipConfigOptions build() {
            return options;
        }
    }
}
