/*
 * Holds sid, uid and auth from a login; unlike the other beans, these fields are val and cannot be
 * reassigned.
 */
package com.priralor.cementask.bean

data class LoginResponse(
    val sid: String,
    val uid: Int,
    val auth: String
)
