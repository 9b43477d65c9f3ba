/*
 * An empty marker interface that declares no members for views to implement.
 */
package com.priralor.cementask.base

interface BaseView
