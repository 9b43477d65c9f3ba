/*
 * Holds a user profile read from JSON, with is_expert mapped to isExpert, and sent between Android
 * components as a Parcelable.
 */
package com.priralor.cementask.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class User(var uid: Int,//用户ID
           var username: String,
           var avatar: String,
           var credit: Int,
           var questions: Int,
           var answers: Int,
           var attentions: Int,
           var followers: Int,//我的粉丝数
           var asks: Int, var category: String?, var company: String?, var introduction: String?, @SerializedName("is_expert") var isExpert: Boolean) : Parcelable {
    /**
     * Reads must follow writeToParcel's order field for field; swapping two reads would silently
     * shift values, e.g. credit into questions.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest!!.writeInt(uid)
        dest.writeString(username)
        dest.writeString(avatar)
        dest.writeInt(credit)
        dest.writeInt(questions)
        dest.writeInt(answers)
        dest.writeInt(attentions)
        dest.writeInt(followers)
        dest.writeInt(asks)
        dest.writeString(category)
        dest.writeString(company)
        dest.writeString(introduction)
        // isExpert travels as one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte(if (isExpert) 1 else 0)
    }

    /**
     * 0 means the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * As a companion named CREATOR, it is what Android looks up to rebuild users and arrays of
     * them from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
