/*
 * Shows the about screen and lets the user open the listed website in the in-app web view or call
 * the listed phone number. When CALL_PHONE is missing, the call path asks for it first. Request
 * code 100 links that request to onRequestPermissionsResult, which places the call only if the
 * permission was granted. Both actions take their target straight from the text shown in the
 * views.
 */
package com.priralor.cementask.ui.setting

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.ui.WebViewActivity

import kotlinx.android.synthetic.main.activity_about_us.*

/**
 * @描述：关于我们
 */
class AboutUsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        //网站点击

        tvWebsite.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.data = Uri.parse("http://${tvWebsite.text}")
            startActivity(intent)
        }

        //电话点击
        tvPhone.setOnClickListener {
            if(ContextCompat.checkSelfPermission(this@AboutUsActivity,Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this@AboutUsActivity
                        ,arrayOf(Manifest.permission.CALL_PHONE),100)
            }else{
                callPhone()
            }
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults can be empty when the request is interrupted. A denial does nothing
        // further.
        if(requestCode == 100 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            callPhone()
        }
    }

    @SuppressLint("MissingPermission")
    private fun callPhone() {
        // ACTION_CALL places the call directly rather than opening the dialer, which is why
        // CALL_PHONE is checked first.
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:${tvPhone.text}")
        startActivity(intent)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Closes this screen instead of navigating to a parent activity.
        finish()
        return super.onSupportNavigateUp()
    }
}
