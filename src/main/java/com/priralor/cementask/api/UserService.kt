/*
 * Declares the user endpoints of the backend as a Retrofit interface. Every path is the base URL
 * plus act=user and an op value that selects the operation. Reads are GETs that take uid, type and
 * page query parameters. Profile edits post form-encoded fields, and the avatar change posts a
 * single multipart part. Each method returns an RxJava Observable of Result wrapping the payload,
 * so no request is sent until a caller subscribes. getUserInfo sends uid=0 when called with no
 * argument. Callers reach every method through the shared IMPL proxy.
 */
package com.priralor.cementask.api

import com.priralor.cementask.bean.Answer
import com.priralor.cementask.bean.Question
import com.priralor.cementask.bean.Result
import com.priralor.cementask.bean.User
import com.priralor.cementask.bean.UserCategory

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 *
 * 用户接口
 *
 */

interface UserService {

    companion object {
        /**
         * Created once from AskApi.retrofit when the companion is initialized, so all callers
         * share one proxy and the base URL, converters and call adapter configured on that
         * Retrofit instance.
         */
        val IMPL: UserService = AskApi.retrofit.create(UserService::class.java)
    }

    /**
     * 获取用户信息
     *
     * @param uid
     * @return
     */
    @GET("?act=user&op=userinfo")
    fun getUserInfo(@Query("uid") uid: Int = 0): Observable<Result<User>>

    /**
     * 获取积分
     *
     * @return
     */
    @GET("?act=user&op=credit")
    fun getCredit(): Observable<Result<Int>>

    /**
     * 获取提问
     *
     * @param uid
     * @return
     */
    @GET("?act=user&op=questions")
    fun getQuestionList(@Query("uid") uid: Int, @Query("type") type: String, @Query("page") page: Int): Observable<Result<List<Question>>>

    /**
     * 获取回答
     *
     * @param uid
     * @return
     */
    @GET("?act=user&op=answers")
    fun getAnswerList(@Query("uid") uid: Int, @Query("page") page: Int): Observable<Result<List<Answer>>>

    /**
     * 获取关注列表
     *
     * @param uid
     * @return
     */
    @GET("?act=user&op=followings")
    fun getFollowingList(@Query("uid") uid: Int, @Query("page") page: Int): Observable<Result<List<User>>>

    /**
     * 检查关注状态
     *
     * @param uid
     * @return
     */
    @GET("?act=user&op=checkFollowed")
    fun checkFollowed(@Query("uid") uid: Int): Observable<Result<Int>>

    /**
     * 关注用户
     *
     * @param uid
     * @return
     */
    @GET("?act=user&op=follow")
    fun followUser(@Query("uid") uid: Int): Observable<Result<Any>>

    /**
     * 取消关注
     *
     * @param uid
     * @return
     */
    @GET("?act=user&op=unfollow")
    fun unfollowUser(@Query("uid") uid: Int): Observable<Result<Any>>

    /**
     * 检查登录状态
     *
     * @return
     */
    @GET("?act=user&op=checkLogin")
    fun checkLogin(): Observable<Result<Any>>

    /**
     * 获取用户分类
     *
     * @return
     */
    @GET("?act=user&op=category")
    fun getCategories(): Observable<Result<List<UserCategory>>>


    /**
     * 修改用户名
     *
     * @param username
     * @return
     */
    @FormUrlEncoded
    @POST("?act=user&op=modifyUsername")
    fun modifyUsername(@Field("username") username: String): Observable<Result<Any>>

    /**
     * 修改公司
     *
     * @param company
     * @return
     */
    @FormUrlEncoded
    @POST("?act=user&op=modifyCompany")
    fun modifyCompany(@Field("company") company: String): Observable<Result<Any>>

    /**
     * 修改头像
     *
     * @param part
     * @return
     */
    @Multipart
    @POST("?act=user&op=modifyAvatar")
    fun modifyAvatar(@Part part: MultipartBody.Part): Observable<Result<Any>>

    /**
     * 修改个人简介
     *
     * @param introduction
     * @return
     */
    @FormUrlEncoded
    @POST("?act=user&op=modifyIntro")
    fun modifyIntroduction(@Field("introduction") introduction: String): Observable<Result<Any>>

    /**
     * 修改用户分类
     *
     * @param cid
     * @return
     */
    @FormUrlEncoded
    @POST("?act=user&op=modifyCategory")
    fun modifyCategory(@Field("cid") cid: String): Observable<Result<Any>>
}
