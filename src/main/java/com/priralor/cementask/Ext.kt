/*
 * Turns off the shifting mode of a BottomNavigationView by writing its menu view's private
 * mShiftingMode field through reflection, then clearing the mode on each item.
 */
package com.priralor.cementask

import android.annotation.SuppressLint
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import com.priralor.cementask.util.LogUtils

@SuppressLint("RestrictedApi")
fun BottomNavigationView.disableShiftMode() {

    // This cast assumes the first child is the menu view, and it sits outside the try, so a
    // mismatch is not caught.
    val menuView = getChildAt(0) as BottomNavigationMenuView
    try {
        val shiftMode = menuView.javaClass.getDeclaredField("mShiftingMode")
        shiftMode.isAccessible = true
        shiftMode.setBoolean(menuView, false)
        shiftMode.isAccessible = false
        for (i in 0 until menuView.childCount) {
            val item = menuView.getChildAt(i) as BottomNavigationItemView
            item.setShiftingMode(false)
            item.setChecked(item.itemData.isChecked)
        }

    } catch (e: Exception) {
        // Any reflection failure only logs.
        LogUtils.e("BottomNavigationView", "Unable to disable shift mode")
    }
}
