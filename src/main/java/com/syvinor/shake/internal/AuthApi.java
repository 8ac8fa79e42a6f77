/*
 * Retrofit interface that requests an OAuth2 token by posting grant type, client id and client
 * secret as a form-encoded body.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.domain.models.Auth;

import kotlin.coroutines.Continuation;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AuthApi {
    /**
     * Returning Response hands non-2xx statuses back to the caller instead of throwing.
     */
    @POST("auth/oauth2/token")
    @FormUrlEncoded
    Object fetchAuthToken(
            @Field("grant_type") String grantType,
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            Continuation<? super Response<Auth>> continuation
    );
}
