/*
 * Retrofit interface for the expert section: the top list, categories, a paged list per category,
 * keyword search and an expert's questions, each an Observable wrapped in Result.
 */
package com.priralor.cementask.api

import com.priralor.cementask.bean.Category
import com.priralor.cementask.bean.Question
import com.priralor.cementask.bean.Result
import com.priralor.cementask.bean.User
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface ExpertService {
    @GET("?act=expert&op=top")
    fun getTop10(): Observable<Result<List<User>>>

    @GET("?act=expert&op=category")
    fun getCategoryList(): Observable<Result<List<Category>>>

    /**
     * cid goes out as a string and page as a number; for example getExpertList("3", 2) appends
     * &cid=3&page=2 to ?act=expert&op=list.
     */
    @GET("?act=expert&op=list")
    fun getExpertList(@Query("cid") categoryId: String, @Query("page") page: Int)
            : Observable<Result<List<User>>>

    @GET("?act=expert&op=search")
    fun search(@Query("keyword") keyword: String, @Query("page") page: Int)
            : Observable<Result<List<User>>>

    @GET("?act=expert&op=questionlist")
    fun getQuestionList(@Query("expertid") expertId: Int, @Query("page") page: Int)
            : Observable<Result<List<Question>>>

    companion object {
        val IMPL = AskApi.retrofit.create(ExpertService::class.java)
    }
}
