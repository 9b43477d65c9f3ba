/*
 * Posts user feedback as a form-encoded body and returns the server's Result.
 */
package com.priralor.cementask.api

import com.priralor.cementask.bean.Result
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface FeedbackService {
    /**
     * Retrofit leaves out a null contact field rather than sending it empty.
     */
    @FormUrlEncoded
    @POST("?act=feedback&op=save")
    fun save(@Field("content") content: String, @Field("contact") contact: String?)
            : Observable<Result<Any>>

    companion object {
        val IMPL = AskApi.retrofit.create(FeedbackService::class.java)
    }
}
