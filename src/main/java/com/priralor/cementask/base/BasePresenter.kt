/*
 * A presenter contract with two paired hooks, subscribe and unsubscribe.
 */
package com.priralor.cementask.base

interface BasePresenter {
    fun subscribe()

    fun unsubscribe()
}
