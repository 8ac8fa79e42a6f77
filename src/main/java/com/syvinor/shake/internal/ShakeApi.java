/*
 * Retrofit declarations for the SDK backend: user registration and updates, ticket sync, read and
 * reply, device token removal, app registration, issue and crash reports, and multipart file
 * uploads. Methods with a trailing Continuation are Kotlin suspend calls. Those returning Call run
 * only when the caller executes or enqueues them.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.api.models.ApiChatMessage;
import com.syvinor.shake.internal.data.api.models.FetchTicketsResponse;
import com.syvinor.shake.internal.data.api.models.ReadTicketRequest;
import com.syvinor.shake.internal.data.api.models.ReadTicketResponse;
import com.syvinor.shake.internal.data.api.models.RegisterUserRequest;
import com.syvinor.shake.internal.data.api.models.RegisterUserResponse;
import com.syvinor.shake.internal.data.api.models.ReplyTicketRequest;
import com.syvinor.shake.internal.data.api.models.UpdateUserRequest;
import com.syvinor.shake.internal.data.api.models.UpdateUserResponse;
import com.syvinor.shake.internal.domain.models.AppRegister;
import com.syvinor.shake.internal.domain.models.RemoteUrl;
import com.syvinor.shake.internal.domain.models.ShakeReport;

import kotlin.coroutines.Continuation;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ShakeApi {
    /**
     * Paths begin with a slash, so Retrofit resolves them from the host root of the base URL,
     * dropping any path the base URL carries.
     */
    @POST("/api/1.0/user_model/app_user")
    Object registerUser(
            @Body RegisterUserRequest request,
            Continuation<? super RegisterUserResponse> cont
    );

    /**
     * Response wraps the raw body so the caller can read the status code rather than getting an
     * exception on failure.
     */
    @POST("/api/1.0/issue_tracking/apps")
    Object registerApp(
            @Body AppRegister appRegister,
            Continuation<? super Response<ResponseBody>> cont
    );

    /**
     * Suspend calls that return a body type directly throw on non-2xx responses.
     */
    @POST("/api/1.0/user_model/app_user/{userId}/tickets/read")
    Object readTicket(
            @Path("userId") String userId,
            @Body ReadTicketRequest request,
            Continuation<? super ReadTicketResponse> cont
    );

    @POST("/api/1.0/user_model/app_user/{userId}/tickets/reply")
    Object replyToTicket(
            @Path("userId") String userId,
            @Body ReplyTicketRequest request,
            Continuation<? super ApiChatMessage> cont
    );

    @POST("/api/1.0/user_model/app_user/{id}")
    Object updateUser(
            @Path("id") String userId,
            @Body UpdateUserRequest request,
            Continuation<? super Response<UpdateUserResponse>> cont
    );

    /**
     * A null lastSyncEpochMs leaves the last_sync parameter out of the query string.
     */
    @GET("/api/1.0/user_model/app_user/{userId}/tickets_sync")
    Object syncTickets(
            @Path("userId") String userId,
            @Query("last_sync") Long lastSyncEpochMs,
            Continuation<? super FetchTicketsResponse> cont
    );

    /**
     * The token goes in the query string because this DELETE carries no body.
     */
    @DELETE("/api/1.0/user_model/app_user")
    Object deleteDeviceToken(
            @Query("device_token") String deviceToken,
            Continuation<? super Response<ResponseBody>> cont
    );

    /**
     * The bundle id is part of the path, and the whole report is sent as the body through the
     * configured converter.
     */
    @POST("/api/1.0/issue_tracking/apps/{bundle_id}")
    Call<ResponseBody> sendIssueReport(
            @Path("bundle_id") String bundleId,
            @Body ShakeReport report
    );

    @POST("/api/1.0/crash_reporting/apps/{bundle_id}")
    Call<ResponseBody> sendCrashReport(
            @Path("bundle_id") String bundleId,
            @Body ShakeReport report
    );

    /**
     * Takes a single Part, so the caller builds the MultipartBody.Part, including its form name
     * and file body.
     */
    @Multipart
    @POST("/api/1.0/files")
    Call<RemoteUrl> uploadFile(@Part MultipartBody.Part file);

    @Multipart
    @POST("/api/1.0/files/crash_report")
    Call<ResponseBody> uploadCrashReport(@Part MultipartBody.Part file);
}
