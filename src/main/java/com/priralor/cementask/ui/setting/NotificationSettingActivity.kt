/*
 * Shows two switches backed by the default SharedPreferences keys "notify_on" and "sound_on",
 * which read as true when unset, and passes each toggle on to the application's push agent. On
 * each click the new switch state is saved first, then the agent is called. Enabling or disabling
 * notifications reports back through a callback, and on failure the switch and its stored value
 * are restored on the UI thread. The sound switch has no failure path, so its stored value always
 * follows the click.
 */
package com.priralor.cementask.ui.setting

import android.os.Bundle
import android.preference.PreferenceManager
import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity
import com.umeng.message.IUmengCallback
import kotlinx.android.synthetic.main.activity_notification_setting.*

class NotificationSettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_setting)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        // Preferences are read only here, so the switches show the stored values as they were when
        // the screen was created.
        val sp = PreferenceManager.getDefaultSharedPreferences(this@NotificationSettingActivity)
        val notifyOn = sp.getBoolean("notify_on", true)
        val soundOn = sp.getBoolean("sound_on", true)
        notifySwitch.isChecked = notifyOn
        soundSwitch.isChecked = soundOn
        // A click listener runs only for user taps, so setting isChecked in code, here or in the
        // failure callbacks below, does not run this handler again.
        notifySwitch.setOnClickListener {
            // The new switch state is committed before the push call; a failed call below puts the
            // switch and the stored value back.
            sp.edit().putBoolean("notify_on", notifySwitch.isChecked).commit()
            val pushAgent = (application as App).pushAgent
            if (notifySwitch.isChecked) {
                pushAgent.enable(object : IUmengCallback {
                    override fun onSuccess() {
                    }

                    override fun onFailure(errorCode: String, errorMessage: String) {
                        // runOnUiThread posts the view update to the main thread on whichever
                        // thread the callback arrives; a failed enable sets both the switch and
                        // the flag back to off.
                        runOnUiThread { notifySwitch.isChecked = false; sp.edit().putBoolean("notify_on", false).commit() }
                    }
                })
            } else {
                pushAgent.disable(object : IUmengCallback {
                    override fun onSuccess() {
                    }

                    override fun onFailure(errorCode: String, errorMessage: String) {
                        // This mirrors the enable failure: a failed disable sets both the switch
                        // and the stored flag back to on.
                        runOnUiThread { notifySwitch.isChecked = true; sp.edit().putBoolean("notify_on", true).commit() }
                    }
                })
            }
        }
        soundSwitch.setOnClickListener {
            sp.edit().putBoolean("sound_on", soundSwitch.isChecked).commit()
            val pushAgent = (application as App).pushAgent
            if (soundSwitch.isChecked) {
                // The agent is told the sound choice on every click; the stored flag is only what
                // onCreate reads the next time the screen opens.
                pushAgent.setNotificationPlaySound(1)
            } else {
                pushAgent.setNotificationPlaySound(2)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

}
