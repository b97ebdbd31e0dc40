/*
 * Retrofit endpoint declarations whose relative paths resolve against the client's base URL. Every
 * call is a suspend function returning Response, so callers check status codes themselves. Most
 * calls return a raw ResponseBody, while the update, heartbeat and order calls are converted to
 * typed models. Four different operations all post to login.php, and the server tells them apart
 * by the form_type field.
 */
package com.example.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @GET("dashboard.php")
    suspend fun getDashboard(): Response<ResponseBody>

    @GET("check_update.php")
    suspend fun checkUpdate(): Response<AppUpdateResponse>

    @GET("heartbeat.php")
    suspend fun heartbeat(): Response<HeartbeatResponse>

    /**
     * Kotlin defaults are filled in before Retrofit builds the form, so remember_me=on,
     * form_type=login and user_id (a copy of identifier) are always sent.
     */
    @FormUrlEncoded
    @POST("login.php")
    suspend fun loginForm(
        @Field("identifier") identifier: String,
        @Field("password") password: String,
        @Field("device_fp") deviceFp: String,
        @Field("remember_me") rememberMe: String = "on",
        @Field("form_type") formType: String = "login",
        @Field("user_id") userId: String = identifier
    ): Response<ResponseBody>

    /**
     * Same endpoint as login; form_type=forgot_send selects sending the reset code.
     */
    @FormUrlEncoded
    @POST("login.php")
    suspend fun forgotSendOtp(
        @Field("identifier") identifier: String,
        @Field("form_type") formType: String = "forgot_send"
    ): Response<ResponseBody>

    /**
     * Sends both password fields unchecked; any match between them is decided by the server.
     */
    @FormUrlEncoded
    @POST("login.php")
    suspend fun forgotResetPassword(
        @Field("identifier") identifier: String,
        @Field("otp") otp: String,
        @Field("password") password: String,
        @Field("confirm_password") confirmPassword: String,
        @Field("form_type") formType: String = "forgot_reset"
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("login.php")
    suspend fun registerForm(
        @Field("identifier") identifier: String,
        @Field("password") password: String,
        @Field("confirm_password") confirmPassword: String,
        @Field("device_fp") deviceFp: String,
        @Field("form_type") formType: String = "register"
    ): Response<ResponseBody>

    @GET("payment_success.php")
    suspend fun paymentSuccess(
        @Query("order_id") orderId: String
    ): Response<ResponseBody>

    /**
     * Posts with no body at all.
     */
    @POST("logout.php")
    suspend fun logout(): Response<ResponseBody>

    /**
     * The request object is serialized by the configured converter into the POST body.
     */
    @POST("create_order.php")
    suspend fun createOrder(@Body request: CreateOrderRequest): Response<CreateOrderResponse>

    @GET("verify_order.php")
    suspend fun verifyOrder(@Query("order_id") orderId: String): Response<VerifyOrderResponse>
}
