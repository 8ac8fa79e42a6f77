/*
 * Keeps a single user record in the DAO and syncs it with the server. Every setter goes through
 * update, which reads the stored DbUser or a fresh one, copies it with the change and inserts the
 * result. Changing the end user id or the metadata clears isSynced. syncUser then registers a user
 * that has no server id, or updates one that is not synced.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.data.api.models.RegisterUserRequest
import com.syvinor.shake.internal.data.api.models.UpdateUserRequest
import com.syvinor.shake.internal.data.db.models.DbUser
import com.syvinor.shake.internal.domain.models.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The user as the DAO keeps it, mapped with UserMapper. */
class DefaultUserRepository(
    private val database: DatabaseDao,
    private val mapper: UserMapper,
    private val api: () -> ShakeApi?
) : UserRepository {

    /**
     * With no stored user, the change is applied to a default DbUser, so the first setter creates
     * the record.
     */
    private fun update(change: (DbUser) -> DbUser) {
        database.insertUser(change(database.user ?: DbUser()))
    }

    override fun observeUser(): Flow<User> = database.observeUser().map { mapper.toUser(it as DbUser?) }

    override fun getUser(): User? = database.user?.let { mapper.toUser(it) }

    override suspend fun setEndUserId(endUserId: String) {
        update { it.copy(endUserId = endUserId, isSynced = false) }
    }

    override suspend fun setMetadata(metadata: Map<String, String>) {
        update { it.copy(metadata = metadata, isSynced = false) }
    }

    override suspend fun setUserId(userId: String) {
        update { it.copy(userId = userId) }
    }

    override suspend fun setSynced(synced: Boolean) {
        update { it.copy(isSynced = synced) }
    }

    override suspend fun clearUser() {
        database.clearUser()
    }

    /** Keeps the end user id and metadata, drops the server's user id, so the next sync registers again. */
    override suspend fun resetUser() {
        update { it.copy(userId = null, isSynced = false) }
    }

    /**
     * An empty server id counts as no user, which matches the check in syncUser.
     */
    override suspend fun hasUser(): Boolean = !database.user?.userId.isNullOrEmpty()

    override suspend fun fetchUser(): User = mapper.toUser(database.user)

    /** A user without a server id registers; a changed one is updated. Needs a server. */
    override suspend fun syncUser() {
        // Without an api or a stored user, nothing is synced.
        val api = api() ?: return
        val user = database.user ?: return
        if (user.userId.isNullOrEmpty()) {
            // A missing end user id or missing metadata is sent as an empty string or an empty
            // map.
            val id = api.registerUser(RegisterUserRequest(user.endUserId ?: "", user.metadata ?: emptyMap())).id
            update { it.copy(userId = id, isSynced = true) }
        } else if (!user.isSynced) {
            // An unsuccessful update leaves isSynced false, so the next syncUser call tries again.
            if (api.updateUser(user.userId, UpdateUserRequest(user.endUserId ?: "", user.metadata ?: emptyMap())).isSuccessful) {
                update { it.copy(isSynced = true) }
            }
        }
    }
}
