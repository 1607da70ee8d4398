// Stand-in for Google Analytics v3's Fields (a remote analytics service, not rebuilt here): the
// one field name the app uses.
package com.google.analytics.tracking.android;

public class Fields {
    public static final String SCREEN_NAME = "&cd";
}
