package com.lorsavan;

public class SharedFunctions {

    /**
     * URL of an action for an app on the master server: master/android/appId/action.
     */
    public static String defaultAndroidCall(String master, String appId, String action) {
        return master + "/android/" + appId + "/" + action;
    }
}
