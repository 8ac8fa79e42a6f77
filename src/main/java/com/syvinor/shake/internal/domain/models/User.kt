/*
 * The domain user; unlike DbUser, its fields are non-null and default to zero or empty values.
 */
package com.syvinor.shake.internal.domain.models

data class User(
    var id: Int = 0,
    var userId: String = "",
    var endUserId: String = "",
    var metadata: Map<String, String> = emptyMap(),
    var isSynced: Boolean = false
)
