// Stand-in for the outside utilities library's StringUtils: only the members that Log calls.
package com.library.utilities;

public class StringUtils {

    public static String removeProtocol(String url) {
        return url.replaceFirst("^https?://", "");
    }

    public static String addProtocolDefault(String url) {
        return url.contains("://") ? url : "https://" + url;
    }
}
