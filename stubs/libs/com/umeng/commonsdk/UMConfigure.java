// Stand-in for the Umeng push, analytics and splash SDK (com.umeng.*), not served here: the members this app calls; it keeps what the app asks for so a run can see it.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String pushSecret) {
    }

    public static void setLogEnabled(boolean enabled) {
    }
}
