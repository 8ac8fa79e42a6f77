package com.syvinor.shake.internal

/** An item of the New-ticket form. */
interface FormItem {
    fun getType(): String
    fun getLabel(): String
}

/** A text field: "title", "email" or "text_input". */
class TextInputFormItem(private val type: String, private val label: String, private var value: String = "") : FormItem {
    override fun getType() = type
    override fun getLabel() = label
    fun getValue() = value
    fun setValue(value: String) {
        this.value = value
    }
}

/** A choice among options; the selected option's value is sent and its tag added to the report. */
class PickerFormItem(private val label: String, private val options: List<Option>, private val selectedIndex: Int = 0) : FormItem {
    override fun getType() = "picker"
    override fun getLabel() = label
    fun getOptions() = options
    fun getSelectedIndex() = selectedIndex

    class Option(private val value: String, private val tag: String? = null) {
        fun getValue() = value
        fun getTag() = tag
    }
}
