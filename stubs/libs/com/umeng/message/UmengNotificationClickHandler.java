// Stand-in for the Umeng push, analytics and splash SDK (com.umeng.*), not served here: the members this app calls; it keeps what the app asks for so a run can see it.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    /** How a run hands over a clicked notification: a message with a url opens it, any other is a custom action. */
    public void handleMessage(Context context, UMessage msg) {
        if (msg.url != null && !msg.url.isEmpty()) {
            openUrl(context, msg);
        } else {
            dealWithCustomAction(context, msg);
        }
    }

    public void openUrl(Context context, UMessage msg) {
    }

    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}
