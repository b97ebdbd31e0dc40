/*
 * Wraps a Retrofit API in suspend functions that switch to the IO dispatcher and return Result
 * values instead of throwing. Form endpoints answer with HTML, which regexes scan for an error
 * div, an OTP code, created credentials or a success message; the order, heartbeat and update
 * endpoints are decoded by Moshi. Session state lives in PreferencesHelper and
 * PersistentCookieJar: login and register write credentials and subscription flags only after a
 * successful heartbeat, and checkHeartbeat and logout clear them. Several calls log in again with
 * the saved credentials when the server reports no session, then retry once.
 */
package com.example.repository

import android.content.Context
import com.example.PreferencesHelper
import com.example.api.ApiService
import com.example.api.AppUpdateResponse
import com.example.api.CreateOrderRequest
import com.example.api.CreateOrderResponse
import com.example.api.CreatedCredentials
import com.example.api.HeartbeatResponse
import com.example.api.VerifyOrderResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * prefs and cookieJar are public, so callers read and clear the same session state that these
 * methods write.
 */
class AuthRepository(private val context: Context) {
    val prefs = PreferencesHelper(context)
    /**
     * Attached to the client, so cookies set by form responses go out with later calls; clearing
     * it is part of logout and of the blocked branch in checkHeartbeat.
     */
    val cookieJar = PersistentCookieJar(context)
    
    /**
     * addLast puts the reflection-based Kotlin adapter after Moshi's built-in adapters, so it only
     * handles types those adapters do not.
     */
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    // Request and response bodies carry passwords and credentials, so only the basic line is logged
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * A non-blank http.proxyHost or https.proxyHost system property makes every request throw
     * IOException before it is sent; each caller's catch turns that into Result.failure. Otherwise
     * two headers are added, and the fingerprint is read from prefs on every request.
     */
    private val securityInterceptor = Interceptor { chain ->
        val proxyHost = System.getProperty("http.proxyHost") ?: System.getProperty("https.proxyHost")
        if (!proxyHost.isNullOrBlank()) {
            throw IOException("Security Exception: Network Proxy / Traffic Analyzer Interception Detected!")
        }
        
        val newRequest = chain.request().newBuilder()
            .header("X-App-Security", "Encrypted-Signature-v1")
            .header("X-Device-FP", prefs.getDeviceFingerprint())
            .build()
        chain.proceed(newRequest)
    }

    private val certificatePinner = CertificatePinner.Builder()
        .add("api-host.example", "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
        .build()

    /**
     * Interceptors run in the order they are added, so a proxy refusal throws before the logging
     * interceptor sees the request. Connect and read each time out after 15 seconds.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(securityInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
        .build()

    /**
     * This field and cachedBaseUrl are always set together in getApiService; cachedBaseUrl records
     * which URL the cached service was built for.
     */
    private var cachedApiService: ApiService? = null
    private var cachedBaseUrl: String? = null

    /**
     * Reads the base URL from prefs on every call and rebuilds the service only when none exists
     * or the URL differs. For example, if the URL changes from A to B, the next call builds a new
     * service and later calls with B reuse it. An invalid URL makes Retrofit.Builder.baseUrl
     * throw, and the calling method's catch reports that as a failure.
     */
    private fun getApiService(): ApiService {
        val currentBaseUrl = prefs.getBaseUrl()
        if (cachedApiService == null || cachedBaseUrl != currentBaseUrl) {
            val retrofit = Retrofit.Builder()
                .baseUrl(currentBaseUrl)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
            cachedApiService = retrofit.create(ApiService::class.java)
            cachedBaseUrl = currentBaseUrl
        }
        return cachedApiService!!
    }

    suspend fun login(identifier: String, password: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val response = getApiService().loginForm(identifier, password, prefs.getDeviceFingerprint(), "on")
            // A null body becomes an empty string, which matches none of the patterns below.
            val htmlString = response.body()?.string() ?: ""

            // Finds the first div whose class attribute contains "err" anywhere. DOT_MATCHES_ALL
            // lets the message span lines, and the lazy group stops at the first closing div.
            val errRegex = Regex("<div[^>]*class=[\"'][^\"']*err[^\"']*[\"'][^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL)
            val errMatch = errRegex.find(htmlString)
            if (errMatch != null) {
                // Strips inner tags and trims, so <div class="err"><b>Wrong</b> code</div> yields
                // "Wrong code". A blank result falls through to the heartbeat check instead of
                // failing.
                val rawErr = errMatch.groupValues[1].replace(Regex("<[^>]*>"), "").trim()
                if (rawErr.isNotBlank()) {
                    return@withContext Result.failure(Exception(rawErr))
                }
            }

            // Success is decided by the heartbeat, not by the form page. An exception here
            // propagates to the outer catch, unlike in register.
            val hbResp = getApiService().heartbeat()
            if (hbResp.isSuccessful && hbResp.body()?.ok == true) {
                val body = hbResp.body()!!
                prefs.setUserIdentifier(identifier)
                // The identifier is stored both as identifier and as user id: checkHeartbeat logs
                // in again with getUserId, while createOrder uses getUserIdentifier.
                prefs.setUserId(identifier)
                prefs.setSavedPassword(password)
                // The stored token is built locally from the current time in milliseconds, not
                // taken from the server.
                prefs.setAuthToken("TOK_${System.currentTimeMillis()}")

                // A null secondsLeft counts as 0. With planState "expired" and secondsLeft 120,
                // subscribed is true.
                val subscribed = body.planState == "active" || (body.secondsLeft ?: 0L) > 0
                prefs.setSubscribed(subscribed)
                body.secondsLeft?.let { prefs.updateServerSyncTime(it) }
                return@withContext Result.success(true)
            }

            // Reached only when the heartbeat did not confirm a session. The page must contain
            // "Login" plus one of the keywords, and the first matching when branch wins: a page
            // containing both "locked to another device" and "blocked" reports the lock.
            if (htmlString.contains("Login") && (htmlString.contains("Invalid") || htmlString.contains("Incorrect") || htmlString.contains("blocked") || htmlString.contains("locked"))) {
                val simpleErr = when {
                    htmlString.contains("locked to another device") -> "🔒 Account locked to another device."
                    htmlString.contains("expired") -> "⏳ Your plan has expired."
                    htmlString.contains("blocked") -> "⛔ Your account is blocked."
                    htmlString.contains("Incorrect password") -> "Incorrect password."
                    else -> "Invalid email/phone or password."
                }
                return@withContext Result.failure(Exception(simpleErr))
            }

            Result.failure(Exception("Login failed. Check email/phone & password."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun register(identifier: String, password: String, confirmPassword: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val response = getApiService().registerForm(identifier, password, confirmPassword, prefs.getDeviceFingerprint())

            // Unlike login, a non-2xx response fails here before the body is read.
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Registration failed: HTTP ${response.code()}"))
            }

            val htmlString = response.body()?.string() ?: ""

            val errRegex = Regex("<div[^>]*class=[\"'][^\"']*err[^\"']*[\"'][^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL)
            val errMatch = errRegex.find(htmlString)
            if (errMatch != null) {
                val rawErr = errMatch.groupValues[1].replace(Regex("<[^>]*>"), "").trim()
                if (rawErr.isNotBlank()) {
                    return@withContext Result.failure(Exception(rawErr))
                }
            }

            // A heartbeat exception becomes null, so registration falls back to a full login
            // instead of failing.
            val hbResp = try { getApiService().heartbeat() } catch (e: Exception) { null }
            if (hbResp != null && hbResp.isSuccessful && hbResp.body()?.ok == true) {
                val body = hbResp.body()!!
                prefs.setUserIdentifier(identifier)
                prefs.setUserId(identifier)
                prefs.setSavedPassword(password)
                prefs.setAuthToken("TOK_${System.currentTimeMillis()}")

                val subscribed = body.planState == "active" || (body.secondsLeft ?: 0L) > 0
                prefs.setSubscribed(subscribed)
                body.secondsLeft?.let { prefs.updateServerSyncTime(it) }
                return@withContext Result.success(true)
            }

            // Posts the login form with the same credentials, and login's own error message is
            // passed through as the failure.
            val loginResult = login(identifier, password)
            if (loginResult.isSuccess) {
                Result.success(true)
            } else {
                Result.failure(loginResult.exceptionOrNull() ?: Exception("Account registration could not be verified on server."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun forgotSendOtp(identifier: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = getApiService().forgotSendOtp(identifier)
            val htmlString = response.body()?.string() ?: ""

            val errRegex = Regex("<div[^>]*class=[\"'][^\"']*err[^\"']*[\"'][^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL)
            val errMatch = errRegex.find(htmlString)
            if (errMatch != null) {
                val rawErr = errMatch.groupValues[1].replace(Regex("<[^>]*>"), "").trim()
                if (rawErr.isNotBlank()) {
                    return@withContext Result.failure(Exception(rawErr))
                }
            }

            // Accepts only an element tagged otp-code whose text is exactly four digits, with
            // whitespace allowed around them.
            val otpRegex = Regex("data-testid=[\"']otp-code[\"'][^>]*>\\s*([0-9]{4})\\s*<")
            val otpMatch = otpRegex.find(htmlString)
            // When no code is present the result is still a success, carrying an empty string, so
            // callers must treat an empty value as no code shown.
            val otpCode = otpMatch?.groupValues?.getOrNull(1)?.trim() ?: ""
            Result.success(otpCode)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun forgotResetPassword(identifier: String, otp: String, password: String, confirmPassword: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = getApiService().forgotResetPassword(identifier, otp, password, confirmPassword)
            val htmlString = response.body()?.string() ?: ""

            val errRegex = Regex("<div[^>]*class=[\"'][^\"']*err[^\"']*[\"'][^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL)
            val errMatch = errRegex.find(htmlString)
            if (errMatch != null) {
                val rawErr = errMatch.groupValues[1].replace(Regex("<[^>]*>"), "").trim()
                if (rawErr.isNotBlank()) {
                    return@withContext Result.failure(Exception(rawErr))
                }
            }

            // Checked only after the error div, so a page holding both reports the error. With no
            // match the fixed default message is returned.
            val okRegex = Regex("<div[^>]*class=[\"'][^\"']*ok[^\"']*[\"'][^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL)
            val okMatch = okRegex.find(htmlString)
            val okMsg = okMatch?.groupValues?.getOrNull(1)?.replace(Regex("<[^>]*>"), "")?.trim() ?: "Password has been reset! Please login."
            Result.success(okMsg)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun createOrder(plan: String, amount: Double, days: Int, userId: String? = null): Result<CreateOrderResponse> = withContext(Dispatchers.IO) {
        try {
            val identifier = prefs.getUserIdentifier()
            val password = prefs.getSavedPassword()
            
            // Log in again with the saved credentials if the heartbeat shows no live session
            if (!identifier.isNullOrBlank() && !password.isNullOrBlank()) {
                // Heartbeat errors are swallowed, and login's result is ignored: the order request
                // is sent whether or not the re-login worked.
                val heartbeatPre = try { getApiService().heartbeat() } catch (e: Exception) { null }
                if (heartbeatPre == null || !heartbeatPre.isSuccessful || heartbeatPre.body()?.ok != true) {
                    login(identifier, password)
                }
            }

            // An explicit userId argument takes precedence over the stored one.
            val resolvedUserId = userId ?: prefs.getUserId()
            val response = getApiService().createOrder(CreateOrderRequest(plan, amount, days, resolvedUserId))
            if (response.isSuccessful && response.body() != null) {
                val orderResponse = response.body()!!
                // Any response with an error other than login_required is returned as a success
                // even when success is false; for example, success=false with error "out_of_stock"
                // comes back as Result.success, so callers must inspect the body.
                if (orderResponse.success || orderResponse.error != "login_required") {
                    return@withContext Result.success(orderResponse)
                }
                
                // Server returned login_required: log in again and retry once
                val userIdentifier = prefs.getUserIdentifier()
                val savedPassword = prefs.getSavedPassword()
                
                if (userIdentifier.isNullOrBlank() || savedPassword.isNullOrBlank()) {
                    return@withContext Result.failure(Exception("Please create an account or login first to buy a plan."))
                }
                
                // Only one retry is made, and it is accepted only if its body reports success;
                // every other outcome gives the same message.
                val loginResult = login(userIdentifier, savedPassword)
                if (loginResult.isSuccess) {
                    val retryResponse = getApiService().createOrder(CreateOrderRequest(plan, amount, days, resolvedUserId))
                    if (retryResponse.isSuccessful && retryResponse.body() != null && retryResponse.body()!!.success) {
                        return@withContext Result.success(retryResponse.body()!!)
                    }
                }
                return@withContext Result.failure(Exception("Please create an account or login first to buy a plan."))
            } else {
                // For a non-2xx response the raw error body text becomes the exception message,
                // falling back to the status code when it is blank.
                val errorBody = response.errorBody()?.string()
                return@withContext Result.failure(Exception(if (!errorBody.isNullOrBlank()) errorBody else "Could not create order: HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun verifyOrder(orderId: String): Result<VerifyOrderResponse> = withContext(Dispatchers.IO) {
        try {
            // Any non-2xx status or missing body gives the same generic failure.
            val res = getApiService().verifyOrder(orderId)
            if (res.isSuccessful && res.body() != null) {
                Result.success(res.body()!!)
            } else {
                Result.failure(Exception("Order verification error"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchCreatedCredentials(orderId: String): Result<CreatedCredentials> = withContext(Dispatchers.IO) {
        try {
            val response = getApiService().paymentSuccess(orderId)
            val htmlString = response.body()?.string() ?: ""
            
            // Each pattern captures the text of the element with that id, up to the next tag.
            val uidRegex = Regex("id=[\"']uidVal[\"'][^>]*>\\s*([^<]+)\\s*<")
            val pwdRegex = Regex("id=[\"']pwdVal[\"'][^>]*>\\s*([^<]+)\\s*<")
            
            val uidMatch = uidRegex.find(htmlString)
            val pwdMatch = pwdRegex.find(htmlString)
            
            val uid = uidMatch?.groupValues?.getOrNull(1)?.trim()
            val pwd = pwdMatch?.groupValues?.getOrNull(1)?.trim()
            
            // Both values must be present and non-blank. The validity date is optional and stays
            // null when its markup is absent.
            if (!uid.isNullOrBlank() && !pwd.isNullOrBlank()) {
                // Check if there's also validity info
                val validityRegex = Regex("Access valid until:\\s*<strong>([^<]+)</strong>")
                val vMatch = validityRegex.find(htmlString)
                val validUntil = vMatch?.groupValues?.getOrNull(1)?.trim()
                Result.success(CreatedCredentials(uid, pwd, validUntil))
            } else {
                Result.failure(Exception("Credentials not found in payment success response"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun checkHeartbeat(): Result<HeartbeatResponse> = withContext(Dispatchers.IO) {
        try {
            var res = getApiService().heartbeat()
            // Re-login is triggered by a non-2xx status or a body with ok false; a 2xx response
            // with a null body skips it and fails below.
            if (!res.isSuccessful || res.body()?.ok == false) {
                val userId = prefs.getUserId()
                val password = prefs.getSavedPassword()
                if (!userId.isNullOrBlank() && !password.isNullOrBlank()) {
                    val loginResult = login(userId, password)
                    if (loginResult.isSuccess) {
                        // The heartbeat is fetched again only if the login succeeded; otherwise
                        // the original response is evaluated.
                        res = getApiService().heartbeat()
                    }
                }
            }

            if (res.isSuccessful && res.body() != null) {
                val body = res.body()!!
                if (!body.ok) {
                    // Only the "blocked" reason clears prefs and cookies; any other reason comes
                    // back as a success whose body has ok false, so callers must check body.ok.
                    if (body.reason == "blocked") {
                        prefs.clearSession()
                        cookieJar.clear()
                    }
                } else {
                    // The server's remaining seconds are stored only when the session is live and
                    // secondsLeft is present.
                    body.secondsLeft?.let { prefs.updateServerSyncTime(it) }
                }
                Result.success(body)
            } else {
                Result.failure(Exception("Heartbeat check failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun checkAppUpdate(): Result<AppUpdateResponse> = withContext(Dispatchers.IO) {
        try {
            // The returned failure message carries the status code, so callers can tell an HTTP
            // error apart from the exceptions caught below.
            val response = getApiService().checkUpdate()
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception("Check update failed with code ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Clears both stores together; the cached API service is kept because it holds only the base
     * URL and the shared client.
     */
    fun logout() {
        prefs.clearSession()
        cookieJar.clear()
    }
}
