package com.priralor.cementask.bean

/*
* 表示用户分类信息
*/
data class UserCategory(var uid: Int, var cid: Int, var categoryname: String)
