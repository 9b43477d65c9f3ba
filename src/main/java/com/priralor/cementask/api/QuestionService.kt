/*
 * Retrofit interface for questions: paged lists by category and by keyword, categories, detail,
 * paged answers, marking a question solved, image upload, and saving a new question. All calls but
 * uploadImage return Observables, which the shared Retrofit subscribes on the io scheduler;
 * uploadImage returns a plain Call that the caller must execute or enqueue itself.
 */
package com.priralor.cementask.api

import com.priralor.cementask.bean.Answer
import com.priralor.cementask.bean.Category
import com.priralor.cementask.bean.Question
import com.priralor.cementask.bean.Result
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface QuestionService {
    /**
     * cid is a string here but an Int in saveQuestion.
     */
    @GET("?act=question&op=list")
    fun getQuestionList(@Query("cid") categoryId: String, @Query("page") page: Int)
            : Observable<Result<List<Question>>>

    @GET("?act=question&op=category")
    fun getCategories(): Observable<Result<List<Category>>>

    @GET("?act=question&op=detail")
    fun getDetail(@Query("id") id: Int): Observable<Result<Question>>

    @GET("?act=question&op=answerlist")
    fun getAnswerList(@Query("qid") qid: Int, @Query("page") page: Int)
            : Observable<Result<List<Answer>>>

    @GET("?act=question&op=solve")
    fun solve(@Query("qid") qid: Int): Observable<Result<Any>>

    /**
     * The part supplies its own form name and file body.
     */
    @Multipart
    @POST("?act=upload&op=upImage")
    fun uploadImage(@Part part: MultipartBody.Part): Call<Result<String>>

    @GET("?act=question&op=search")
    fun search(@Query("keyword") keyword: String, @Query("page") page: Int)
            : Observable<Result<List<Question>>>

    /**
     * Fields go in a form body; callers that omit the last two arguments send expertid=0 and
     * qtype=public.
     */
    @FormUrlEncoded
    @POST("?act=question&op=save")
    fun saveQuestion(
            @Field("title") title: String,
            @Field("description") description: String,
            @Field("hidden") hidden: Int,
            @Field("reward") reward: Int,
            @Field("invite") invite: String,
            @Field("cid") categoryId: Int,
            @Field("expertid") expertId: Int = 0,
            @Field("qtype") type: String = "public")
            : Observable<Result<Int>>

    companion object {
        val IMPL = AskApi.retrofit.create(QuestionService::class.java)
    }
}
