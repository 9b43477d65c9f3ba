/*
 * Checks two data rules below the UI: how AskApi.gson maps a response envelope into Result, and
 * how the local feed and banner ad stores read back what was saved.
 */
package com.priralor.cementask.shell

import com.google.gson.reflect.TypeToken
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.AskApi
import com.priralor.cementask.bean.Author
import com.priralor.cementask.bean.BannerAd
import com.priralor.cementask.bean.Feed
import com.priralor.cementask.bean.Result
import com.priralor.cementask.db.BannerAdDataSource
import com.priralor.cementask.db.FeedDataSource
import org.junit.Assert.assertEquals
import org.junit.Test

class ShellRulesTest : ServiceTest() {
    @Test
    fun resultKeepsOtherKeysAsExtrasAndDefaultsMissingCodeAndMsg() {
        val ads: Result<List<BannerAd>> = AskApi.gson.fromJson(
                """{"code":400,"msg":"积分不足","data":[{"image":"i","url":"u"}],"hasmore":"true","total":7}""",
                object : TypeToken<Result<List<BannerAd>>>() {}.type)
        // Keys other than code, msg and data land in the fourth field as strings, so the number 7
        // becomes "7".
        assertEquals(Result(400, "积分不足", listOf(BannerAd("i", "u")), mapOf("hasmore" to "true", "total" to "7")), ads)
        val bare: Result<Int> = AskApi.gson.fromJson("""{"data":5}""", object : TypeToken<Result<Int>>() {}.type)
        // With code and msg absent, Result gets 200 and "ok", so a reply holding only data reads
        // as success.
        assertEquals(Result(200, "ok", 5, mapOf<String, String>()), bare)
    }

    @Test
    fun cachedFeedsReadNewestFirstWithinLimitAndAdsAreReplaced() {
        // Feed 1 gets a null image to check that nulls survive the database round trip.
        fun feed(id: Int) = Feed(id, "t$id", "e$id", "answer", id + 10, if (id == 1) null else "img$id", "水泥", id, 9, Author(id, "u$id", "a$id"))
        val feeds = FeedDataSource.getInstance(app)
        feeds.saveFeeds(listOf(feed(1), feed(2), feed(3)))
        // Reads come back newest first: feeds saved as 1, 2, 3 return as 3, 2, 1.
        assertEquals(listOf(feed(3), feed(2), feed(1)), feeds.getFeeds(0, 20).blockingFirst())
        // getFeeds(1, 1) skips one item from the newest end and takes one, which is feed 2.
        assertEquals(listOf(feed(2)), feeds.getFeeds(1, 1).blockingFirst())
        feeds.deleteAll()
        // An emptied store returns an empty list rather than an error.
        assertEquals(listOf<Feed>(), feeds.getFeeds(0, 20).blockingFirst())

        val ads = BannerAdDataSource.getInstance(app)
        ads.saveBannerAds(listOf(BannerAd("i1", "u1"), BannerAd("i2", "u2")))
        assertEquals(listOf(BannerAd("i1", "u1"), BannerAd("i2", "u2")), ads.getBannerAds().blockingFirst())
        // Saving ads replaces the earlier set instead of adding to it.
        ads.saveBannerAds(listOf(BannerAd("i3", "u3")))
        assertEquals(listOf(BannerAd("i3", "u3")), ads.getBannerAds().blockingFirst())
    }
}
