/*
 * Logs every fragment lifecycle callback, from attach to detach, at debug level under the concrete
 * subclass's name, then defers to Fragment's own handling. Unlike the activity base class, it
 * registers no analytics or push calls. onCreateView returns whatever Fragment's default returns,
 * so a subclass that shows a layout must override it and return its own inflated view.
 */
package com.priralor.cementask.base

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.priralor.cementask.util.LogUtils

abstract class BaseFragment : Fragment() {
    /**
     * Protected here, while BaseActivity's TAG is public. It is read from the runtime class, so
     * each subclass logs under its own name.
     */
    protected val TAG = javaClass.simpleName

    override fun onAttach(context: Context?) {
        LogUtils.d(TAG, "attach")
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils.d(TAG, "create")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LogUtils.d(TAG, "create view")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        LogUtils.d(TAG, "activity created")
        super.onActivityCreated(savedInstanceState)
    }

    override fun onStart() {
        LogUtils.d(TAG, "start")
        super.onStart()
    }

    override fun onResume() {
        LogUtils.d(TAG, "resume")
        super.onResume()
    }

    override fun onPause() {
        LogUtils.d(TAG, "pause")
        super.onPause()
    }

    override fun onStop() {
        LogUtils.d(TAG, "stop")
        super.onStop()
    }

    override fun onDestroyView() {
        LogUtils.d(TAG, "destroy view")
        super.onDestroyView()
    }

    override fun onDestroy() {
        LogUtils.d(TAG, "destroy")
        super.onDestroy()
    }

    override fun onDetach() {
        LogUtils.d(TAG, "detach")
        super.onDetach()
    }
}
