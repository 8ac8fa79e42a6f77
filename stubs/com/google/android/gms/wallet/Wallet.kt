// Stand-in for Google Pay's wallet classes (a billing service, not rebuilt): TransactionInfo and
// WalletConstants keep what they are given.
package com.google.android.gms.wallet

class TransactionInfo private constructor(
    val totalPrice: String?,
    val currencyCode: String?,
    val totalPriceStatus: Int
) {
    class Builder {
        private var totalPrice: String? = null
        private var currencyCode: String? = null
        private var totalPriceStatus = 0

        fun setTotalPrice(value: String) = apply { totalPrice = value }
        fun setCurrencyCode(value: String) = apply { currencyCode = value }
        fun setTotalPriceStatus(value: Int) = apply { totalPriceStatus = value }
        fun build() = TransactionInfo(totalPrice, currencyCode, totalPriceStatus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

object WalletConstants {
    const val TOTAL_PRICE_STATUS_FINAL = 3
}
