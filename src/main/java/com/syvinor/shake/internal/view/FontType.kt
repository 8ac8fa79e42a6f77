package com.syvinor.shake.internal.view

/** The fonts the shake_sdk_font attribute picks, by value; any other value is the regular one. */
enum class FontType(val value: Int, val path: String) {
    REGULAR(0, "fonts/shake_sdk_regular.ttf"),
    BOLD(1, "fonts/shake_sdk_bold.ttf");

    companion object {
        @JvmStatic
        fun fromValue(value: Int) = entries.firstOrNull { it.value == value } ?: REGULAR
    }
}
