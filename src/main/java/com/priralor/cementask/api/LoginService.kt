/*
 * Retrofit interface for signing in: request a code for a phone number, log in with phone and code
 * or through wxlogin with a single code, and log out.
 */
package com.priralor.cementask.api

import com.priralor.cementask.bean.LoginResponse
import com.priralor.cementask.bean.Result
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface LoginService {
    @GET("?act=login&op=captcha")
    fun sendCode(@Query("phone") phone: String): Observable<Result<String>>

    /**
     * Both login calls send their inputs as query values on a GET.
     */
    @GET("?act=login&op=login")
    fun login(@Query("phone") phone: String, @Query("code") code: String)
            : Observable<Result<LoginResponse>>

    @GET("?act=login&op=wxlogin")
    fun wxlogin(@Query("code") code: String)
            : Observable<Result<LoginResponse>>

    @GET("?act=login&op=logout")
    fun logout(): Observable<Result<Any>>

    companion object {
        val IMPL = AskApi.retrofit.create(LoginService::class.java)
    }
}
