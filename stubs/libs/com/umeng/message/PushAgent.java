// Stand-in for the Umeng push, analytics and splash SDK (com.umeng.*), not served here: the members this app calls; it keeps what the app asks for so a run can see it.
package com.umeng.message;

import android.content.Context;

/** One per application; register answers at once with DEVICE_TOKEN, and every callback reports success. */
public class PushAgent {
    public static final String DEVICE_TOKEN = "standin-device-token";
    private static PushAgent instance;

    private final Context context;
    private String alias;
    private boolean enabled = true;
    private int notificationPlaySound;
    private int notificationPlayLights;
    private int notificationPlayVibrate;
    private UmengNotificationClickHandler notificationClickHandler;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PushAgent(app);
        }
        return instance;
    }

    public void register(IUmengRegisterCallback callback) {
        // Unlike Umeng's SDK, which registers the device with its servers and calls back later,
        // possibly through onFailure, this stub answers at once with the fixed token.
        callback.onSuccess(DEVICE_TOKEN);
    }

    public void onAppStart() {
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callback) {
        this.alias = alias;
        // The callback always reports success at once here, while Umeng's SDK answers only after a
        // server call.
        callback.onMessage(true, "ok");
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        if (alias.equals(this.alias)) {
            this.alias = null;
        }
        callback.onMessage(true, "ok");
    }

    public String getAlias() {
        return alias;
    }

    public void enable(IUmengCallback callback) {
        enabled = true;
        callback.onSuccess();
    }

    public void disable(IUmengCallback callback) {
        enabled = false;
        callback.onSuccess();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getNotificationPlaySound() {
        return notificationPlaySound;
    }

    public void setNotificationPlaySound(int value) {
        notificationPlaySound = value;
    }

    public int getNotificationPlayLights() {
        return notificationPlayLights;
    }

    public void setNotificationPlayLights(int value) {
        notificationPlayLights = value;
    }

    public int getNotificationPlayVibrate() {
        return notificationPlayVibrate;
    }

    public void setNotificationPlayVibrate(int value) {
        notificationPlayVibrate = value;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }
}
