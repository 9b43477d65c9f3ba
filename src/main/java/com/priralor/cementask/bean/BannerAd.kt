/*
 * Pairs a banner image string with its url; equality compares both fields.
 */
package com.priralor.cementask.bean

data class BannerAd(
    var image: String,
    var url: String
)
