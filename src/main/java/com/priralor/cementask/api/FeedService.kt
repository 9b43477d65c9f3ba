/*
 * Retrofit interface for the home feed: banner ads and recommended feeds, as Observables wrapped
 * in Result.
 */
package com.priralor.cementask.api

import com.priralor.cementask.bean.BannerAd
import com.priralor.cementask.bean.Feed
import com.priralor.cementask.bean.Result
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface FeedService {
    @GET("?act=feed&op=ads")
    fun getBannerAds(): Observable<Result<List<BannerAd>>>

    /**
     * Paging here uses an item offset, not a page number.
     */
    @GET("?act=feed&op=recommend")
    fun getFeeds(@Query("offset") offset: Int): Observable<Result<List<Feed>>>

    companion object {
        val IMPL = AskApi.retrofit.create(FeedService::class.java)
    }
}
