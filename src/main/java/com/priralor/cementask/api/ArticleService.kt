/*
 * Retrofit interface for an article's detail, its paged comment list and posting a comment, each
 * returned as an Observable wrapped in Result.
 */
package com.priralor.cementask.api

import com.priralor.cementask.bean.Article
import com.priralor.cementask.bean.Comment
import com.priralor.cementask.bean.Result
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ArticleService {
    @GET("?act=article&op=detail")
    fun getDetail(@Query("id") id: Int): Observable<Result<Article>>

    @GET("?act=article&op=getComments")
    fun getCommentList(@Query("id") id: Int, @Query("page") page: Int): Observable<Result<List<Comment>>>

    /**
     * Form-encoded POST: id and content travel in the request body, not the query string.
     */
    @FormUrlEncoded
    @POST("?act=article&op=postComment")
    fun postComment(@Field("id") id: Int, @Field("content") content: String): Observable<Result<Comment>>

    companion object {
        val IMPL = AskApi.retrofit.create(ArticleService::class.java)
    }
}
