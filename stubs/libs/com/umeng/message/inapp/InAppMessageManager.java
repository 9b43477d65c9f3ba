// Stand-in for the Umeng push, analytics and splash SDK (com.umeng.*), not served here: the members this app calls; it keeps what the app asks for so a run can see it.
package com.umeng.message.inapp;

import android.content.Context;

public class InAppMessageManager {
    private static final InAppMessageManager instance = new InAppMessageManager();
    private String mainActivityPath;

    public static InAppMessageManager getInstance(Context context) {
        return instance;
    }

    public void setInAppMsgDebugMode(boolean debug) {
    }

    public void setMainActivityPath(String path) {
        mainActivityPath = path;
    }

    public String getMainActivityPath() {
        return mainActivityPath;
    }
}
