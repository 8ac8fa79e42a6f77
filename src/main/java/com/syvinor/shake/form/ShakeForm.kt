package com.syvinor.shake.form

import com.syvinor.shake.internal.FormItem
import com.syvinor.shake.internal.TextInputFormItem

/** The New-ticket form: its items, top to bottom. The attachments follow them. */
class ShakeForm(val items: List<FormItem>) {
    companion object {
        @JvmStatic
        fun default() = ShakeForm(listOf(TextInputFormItem("title", "Description"), TextInputFormItem("email", "Email")))
    }
}
