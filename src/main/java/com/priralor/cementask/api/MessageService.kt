/*
 * Retrofit interface for the user's messages: the full list, the unread count, and deleting one by
 * id.
 */
package com.priralor.cementask.api

import com.priralor.cementask.bean.Message
import com.priralor.cementask.bean.Result
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface MessageService {
    @GET("?act=message&op=list")
    fun getMessageList(): Observable<Result<List<Message>>>

    @GET("?act=message&op=unread")
    fun getUnread(): Observable<Result<Int>>

    /**
     * Deletion is a GET carrying the id in the query, for example ?act=message&op=delete&id=7.
     */
    @GET("?act=message&op=delete")
    fun delete(@Query("id") id: Int): Observable<Result<Any>>

    companion object {
        val IMPL = AskApi.retrofit.create(MessageService::class.java)
    }
}
