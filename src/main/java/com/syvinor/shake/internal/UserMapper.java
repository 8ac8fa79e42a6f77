package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.db.models.DbUser;
import com.syvinor.shake.internal.domain.models.User;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class UserMapper {

    /**
     * A null user, or any null field, maps to a default: id 0, empty user and end user ids,
     * metadata from MapsKt.emptyMap(), and not synced.
     */
    public final User toUser(DbUser user) {
        // All constructor arguments take their defaults.
        User mapped = new User();
        String endUserId = "";
        mapped.setId(user == null ? 0 : user.getId());
        String userId;
        if (user == null || (userId = user.getUserId()) == null) {
            userId = "";
        }
        mapped.setUserId(userId);
        String storedEndUserId;
        if (user != null && (storedEndUserId = user.getEndUserId()) != null) {
            endUserId = storedEndUserId;
        }
        mapped.setEndUserId(endUserId);
        Map<String, String> metadata = user == null ? null : user.getMetadata();
        mapped.setMetadata(metadata == null ? MapsKt.emptyMap() : metadata);
        mapped.setSynced(user != null && user.isSynced());
        return mapped;
    }
}
