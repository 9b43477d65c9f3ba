// Stand-in for the Umeng push, analytics and splash SDK (com.umeng.*), not served here: the members this app calls; it keeps what the app asks for so a run can see it.
package com.umeng.message.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Asks onCustomPretreatment() first; unless it took over, opens the main activity path and finishes. */
public class UmengSplashMessageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!onCustomPretreatment()) {
            startActivity(new Intent().setClassName(this, InAppMessageManager.getInstance(this).getMainActivityPath()));
            finish();
        }
    }

    public boolean onCustomPretreatment() {
        return false;
    }
}
