/*
 * Checks the about screen: tapping the website opens WebViewActivity with the address as data, and
 * tapping the phone number asks for CALL_PHONE and dials only once it is granted. The permission
 * result is delivered by hand through onRequestPermissionsResult with the recorded request code.
 */
package com.priralor.cementask.setting

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.ui.WebViewActivity
import com.priralor.cementask.ui.setting.AboutUsActivity
import kotlinx.android.synthetic.main.activity_about_us.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AboutUsActivityTest : ServiceTest() {

    @Test
    fun websiteOpensWebScreenAndPhoneDialsAfterPermission() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        about.tvWebsite.performClick()
        val web = shadowOf(about).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("http://www.cementask.example", web.dataString)

        about.tvPhone.performClick()
        // The request shows up as a started activity with the permission action and is also
        // recorded on the shadow.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(about).nextStartedActivity.action)
        val request = shadowOf(about).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE), request.requestedPermissions)
        about.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denied result starts nothing.
        assertNull(shadowOf(about).nextStartedActivity)

        // Granted both in the shadow app and in the result, so a permission check on the call path
        // also passes.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        about.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        val dial = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:4008001234", dial.dataString)
    }
}
