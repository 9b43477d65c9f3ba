/*
 * Retrofit interface for an answer's detail, adopting an answer, and saving a text or voice
 * answer; the act and op values in each path pick the server action, and Retrofit appends the
 * annotated arguments, so getDetail(5) requests ?act=answer&op=detail&id=5.
 */
package com.priralor.cementask.api

import com.priralor.cementask.bean.Answer
import com.priralor.cementask.bean.Result
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface AnswerService {
    @GET("?act=answer&op=detail")
    fun getDetail(@Query("id") id: Int): Observable<Result<Answer>>

    @GET("?act=answer&op=adopt")
    fun adopt(@Query("qid") qid: Int, @Query("aid") aid: Int): Observable<Result<Any>>

    @FormUrlEncoded
    @POST("?act=answer&op=save&type=text")
    fun saveTextAnswer(@Field("qid") qid: Int, @Field("content") content: String): Observable<Result<Int>>

    /**
     * Sent as multipart: qid and voicetime must already be wrapped as RequestBody parts, and the
     * audio part carries its own form name.
     */
    @Multipart
    @POST("?act=answer&op=save&type=voice")
    fun saveVoiceAnswer(@Part("qid") qid: RequestBody, @Part("voicetime") voiceTime: RequestBody,
                        @Part file: MultipartBody.Part): Observable<Result<Int>>

    /**
     * IMPL is built when the companion is first used, so AskApi.init must have run by then or
     * reading the lateinit retrofit throws.
     */
    companion object {
        val IMPL = AskApi.retrofit.create(AnswerService::class.java)
    }
}
