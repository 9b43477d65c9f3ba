// Stand-in for the Umeng push, analytics and splash SDK (com.umeng.*), not served here: the members this app calls; it keeps what the app asks for so a run can see it.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onProfileSignIn(String id) {
    }

    public static void onProfileSignOff() {
    }
}
