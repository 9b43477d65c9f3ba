/*
 * Wraps a server reply as a code, a message, typed data and extra string fields, read from JSON by
 * a deserializer that sorts the top-level keys.
 */
package com.priralor.cementask.bean

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.google.gson.annotations.JsonAdapter

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.HashMap

@JsonAdapter(Result.ResultDeserializer::class)
data class Result<T>(
        var code: Int,//返回码
        var msg: String,//提示或错误信息
        var data: T?,//如果是列表则是一个数组，如果是单条记录则是对象
        var extras:Map<String,String>?//返回的别的
) {
    inner class ResultDeserializer : JsonDeserializer<Result<T>> {
        override fun deserialize(json: JsonElement?, typeOfT: Type?,
                                 context: JsonDeserializationContext?): Result<T> {
            val root: JsonObject = json!!.asJsonObject
            // These defaults stand when a key is absent: code 200, msg "ok", data null.
            val r = Result<T>(200,"ok",null,null)
            val datas=HashMap<String,String>()
            for (entry in root.entrySet()){
                when(entry.key){
                    "code"-> r.code=entry.value.asInt
                    "msg"-> r.msg=entry.value.asString
                    "data" -> {
                        // typeOfT must be a parameterized type such as Result<List<Question>>; its
                        // first argument, here List<Question>, decides how data is read.
                        val resultType=(typeOfT as ParameterizedType)
                        r.data=context!!.deserialize(entry.value, resultType.actualTypeArguments[0])
                    }
                    else->{
                        // Any other top-level key, e.g. "token": "abc", is read as a string and
                        // kept in extras.
                        val value: String = context!!.deserialize(entry.value, object : TypeToken<String>(){}.type)
                        datas[entry.key]=value
                    }
                }
            }
            // extras is empty, not null, when no other keys appear.
            r.extras=datas
            return r
        }

    }
}
