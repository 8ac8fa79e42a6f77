package com.syvinor.shake.internal

import android.os.Bundle
import android.view.View
import com.syvinor.shake.R
import com.syvinor.shake.ui.base.ThemedFragment

internal class NewChatFragment : ThemedFragment(R.layout.shake_sdk_fragment_chat) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.shake_sdk_screen_back).setOnClickListener { notifyBack() }
    }
}

internal class ChatFragment : ThemedFragment(R.layout.shake_sdk_fragment_chat) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.shake_sdk_screen_back).setOnClickListener { notifyBack() }
    }
}
