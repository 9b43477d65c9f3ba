// Stand-in for the Umeng push, analytics and splash SDK (com.umeng.*), not served here: the members this app calls; it keeps what the app asks for so a run can see it.
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errorCode, String errorDesc);
}
