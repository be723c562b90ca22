/*
 * Base fragment that creates one OAX from the application context in onCreate and calls its cancel
 * in onDestroy; every accessor returns that same instance.
 */
package com.zendelix.showcase.user

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.BaseFragment

open class OaxFragment : BaseFragment() {

    /**
     * This is lateinit, so reading it or any accessor before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var oa: OAX

    /** The same OAX under the names the pages call it by. */
    val oax: OAX
        get() = oa

    fun getOA(): OAX = oa

    fun oa(): OAX = oa

    fun oax(): OAX = oa

    fun sdk(): OAX = oa

    fun getSdk(): OAX = oa

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        oa = OAX(requireContext().applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()

        oa.cancel()
    }
}
