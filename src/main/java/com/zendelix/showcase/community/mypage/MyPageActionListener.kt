/*
 * Callback for passing a chosen My Page action.
 */
package com.zendelix.showcase.community.mypage

interface MyPageActionListener {
    fun onAction(action: MyPageAction)
}
