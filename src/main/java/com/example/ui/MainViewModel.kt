/*
 * Holds the Compose screen state as public read-only StateFlows backed by private
 * MutableStateFlows, seeded at construction from PreferencesHelper and then changed by auth,
 * checkout and background work. Two coroutines start in init: a one-second countdown that reads
 * the remaining seconds from prefs and splits them into padded strings, and a thirty-second
 * heartbeat that asks AuthRepository for account status. Either loop can call
 * disableAllFiltersOnExpire, which clears the subscription and switches every filter off in prefs
 * and the filter managers. The login, register, forgot-password and order methods check input
 * first, set a loading flag, then launch a coroutine that writes results or error messages back
 * into the flows.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.FareFilterManager
import com.example.LocationFilterManager
import com.example.PreferencesHelper
import com.example.api.CreatedCredentials
import com.example.data.RideDatabase
import com.example.data.RideHistoryEntity
import com.example.data.RideRepository
import com.example.repository.AuthRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Lives in viewModelScope, so both background loops and every launched request are cancelled when
 * the ViewModel is cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    val prefs = PreferencesHelper(application)
    val fareFilter = FareFilterManager(application)
    val locationFilter = LocationFilterManager(application)
    /**
     * After a successful login or register, the user id and identifier are read back from prefs,
     * with the typed identifier used only when prefs returns null.
     */
    val authRepository = AuthRepository(application)

    private val db = RideDatabase.getInstance(application)
    private val repository = RideRepository(db.rideHistoryDao())

    // COMPOSE UI NAVIGATION & AUTH STATES
    private val _currentTab = MutableStateFlow(
        if (prefs.getUserId() != null) AppTab.DASHBOARD else AppTab.LOGIN
    )
    /**
     * Starts on DASHBOARD when a user id is already stored, otherwise LOGIN; successful login,
     * register and upgrade move it to DASHBOARD, and logout moves it back to LOGIN.
     */
    val currentTab: StateFlow<AppTab> = _currentTab.asStateFlow()

    /**
     * The heartbeat loop only contacts the server while this is true and a user id is also stored.
     */
    private val _isLoggedIn = MutableStateFlow(prefs.getUserId() != null)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _isSubscribed = MutableStateFlow(prefs.isSubscribed())
    val isSubscribed: StateFlow<Boolean> = _isSubscribed.asStateFlow()

    /**
     * Empty string when no user id is stored; logout resets it to empty as well.
     */
    private val _userId = MutableStateFlow(prefs.getUserId() ?: "")
    val userId: StateFlow<String> = _userId.asStateFlow()

    // 📧 USER IDENTIFIER (email or phone), falling back to the stored user id
    private val _userIdentifier = MutableStateFlow(
        prefs.getUserIdentifier() ?: prefs.getUserId() ?: ""
    )
    /**
     * Lookup order is the stored identifier, then the stored user id, then an empty string.
     */
    val userIdentifier: StateFlow<String> = _userIdentifier.asStateFlow()

    /**
     * Falls back to "1day" when prefs holds no plan name; no method in this class writes it after
     * construction.
     */
    private val _planName = MutableStateFlow(prefs.getPlanName() ?: "1day")
    val planName: StateFlow<String> = _planName.asStateFlow()

    // SUBSCRIPTION EXPIRY DATE & COUNTDOWN
    private val _secondsRemaining = MutableStateFlow(calculateSecondsRemaining())
    /**
     * Refreshed each second by the countdown loop, and immediately after an upgrade so the display
     * doesn't lag by up to a second.
     */
    val secondsRemaining: StateFlow<Long> = _secondsRemaining.asStateFlow()

    // Countdown segmented formatters
    private val _daysStr = MutableStateFlow("00")
    /**
     * The four segment strings show "00" only until the countdown's first pass, which runs before
     * its first delay.
     */
    val daysStr: StateFlow<String> = _daysStr.asStateFlow()

    private val _hoursStr = MutableStateFlow("00")
    val hoursStr: StateFlow<String> = _hoursStr.asStateFlow()

    private val _minutesStr = MutableStateFlow("00")
    val minutesStr: StateFlow<String> = _minutesStr.asStateFlow()

    private val _secondsStr = MutableStateFlow("00")
    val secondsStr: StateFlow<String> = _secondsStr.asStateFlow()

    /**
     * Shows "Not Activated" while the stored expiry timestamp is zero or negative.
     */
    private val _expiryFormatted = MutableStateFlow(formatExpiryDate())
    val expiryFormatted: StateFlow<String> = _expiryFormatted.asStateFlow()

    // USER CREDS/LOGIN/REGISTRATION ERROR SCREEN HOOKS
    private val _isLoggingIn = MutableStateFlow(false)
    val isLoggingIn: StateFlow<Boolean> = _isLoggingIn.asStateFlow()

    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError.asStateFlow()

    private val _loginNotice = MutableStateFlow<String?>(null) // Success or info messages
    val loginNotice: StateFlow<String?> = _loginNotice.asStateFlow()

    private val _isRegistering = MutableStateFlow(false)
    val isRegistering: StateFlow<Boolean> = _isRegistering.asStateFlow()

    private val _registerError = MutableStateFlow<String?>(null)
    val registerError: StateFlow<String?> = _registerError.asStateFlow()

    // Forgot Password States
    private val _isForgotLoading = MutableStateFlow(false)
    val isForgotLoading: StateFlow<Boolean> = _isForgotLoading.asStateFlow()

    private val _forgotError = MutableStateFlow<String?>(null)
    val forgotError: StateFlow<String?> = _forgotError.asStateFlow()

    private val _forgotMsg = MutableStateFlow<String?>(null)
    val forgotMsg: StateFlow<String?> = _forgotMsg.asStateFlow()

    private val _forgotOtpValue = MutableStateFlow<String?>(null)
    /**
     * Holds the OTP the server returned, if any, so the verify step can show or prefill it.
     */
    val forgotOtpValue: StateFlow<String?> = _forgotOtpValue.asStateFlow()

    private val _forgotStep = MutableStateFlow("request") // "request" or "verify"
    val forgotStep: StateFlow<String> = _forgotStep.asStateFlow()

    // DYNAMIC BACKEND URL SETTINGS
    private val _serverUrl = MutableStateFlow(prefs.getBaseUrl())
    /**
     * setServerUrl re-reads the value from prefs instead of storing its argument, so this flow
     * shows whatever prefs returns.
     */
    val serverUrl: StateFlow<String> = _serverUrl.asStateFlow()

    // ⚡ ACTIVE CHECKOUT ORDER FLOW STATES
    private val _activeOrderQr = MutableStateFlow<QrPaymentData?>(null)
    /**
     * Non-null while the payment overlay is open; cleared by clearOrderQr, by an upgrade
     * verification, and by a fresh verification that returned credentials.
     */
    val activeOrderQr: StateFlow<QrPaymentData?> = _activeOrderQr.asStateFlow()

    private val _createdCredentials = MutableStateFlow<CreatedCredentials?>(null)
    /**
     * Set only on the fresh-account path of checkOrderVerification; cleared by
     * clearCreatedCredentials.
     */
    val createdCredentials: StateFlow<CreatedCredentials?> = _createdCredentials.asStateFlow()

    // ✨ COMPLETED UPGRADE SUCCESS MESSAGE
    private val _upgradeSuccessMessage = MutableStateFlow<String?>(null)
    val upgradeSuccessMessage: StateFlow<String?> = _upgradeSuccessMessage.asStateFlow()

    fun clearUpgradeSuccessMessage() {
        _upgradeSuccessMessage.value = null
    }

    /**
     * WhileSubscribed(5000) keeps the upstream collected for five seconds after the last collector
     * leaves, so a short gap, such as a configuration change, does not restart the query; the list
     * is empty until the first emission.
     */
    val rideHistory: StateFlow<List<RideHistoryEntity>> = repository.allRides
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Recomputed on every history emission by summing each ride's fare; 0 before the first list
     * arrives.
     */
    val totalEarnings =
        rideHistory.map { list -> list.sumOf { it.fare } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Kotlin runs initializers and init blocks in declaration order, so every flow these loops
     * write already exists when they start.
     */
    init {
        startCountdownTimer()
        startHeartbeatLoop()
    }

    /**
     * Also runs from the _secondsRemaining initializer, which works only because prefs is declared
     * above that field.
     */
    private fun calculateSecondsRemaining(): Long {
        return prefs.getMonotonicSecondsRemaining()
    }

    /**
     * The stored expiry is in seconds and Date takes milliseconds, so 1,700,000 seconds becomes
     * 1,700,000,000 ms; the format uses the device's default locale and time zone.
     */
    private fun formatExpiryDate(): String {
        val exp = prefs.getPlanExpiresTs()
        if (exp <= 0L) return "Not Activated"
        val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
        return sdf.format(Date(exp * 1000L))
    }

    private fun startCountdownTimer() {
        viewModelScope.launch(Dispatchers.Default) {
            while (isActive) {
                val current = calculateSecondsRemaining()
                _secondsRemaining.value = current

                // Example: 90061 seconds gives d = 90061 / 86400 = 1, h = 3661 / 3600 = 1, m = 61
                // / 60 = 1, s = 1, shown as "01" in each segment; days over 99 print with three
                // digits.
                val d = current / (24 * 3600)
                val h = (current % (24 * 3600)) / 3600
                val m = (current % 3600) / 60
                val s = current % 60
                _daysStr.value = String.format(Locale.US, "%02d", d)
                _hoursStr.value = String.format(Locale.US, "%02d", h)
                _minutesStr.value = String.format(Locale.US, "%02d", m)
                _secondsStr.value = String.format(Locale.US, "%02d", s)

                // ⚠️ Switch all filters off once the local timer reaches zero
                if (current <= 0 && _isSubscribed.value) {
                    disableAllFiltersOnExpire()
                }
                // The delay comes after the work, so the first values appear as soon as the
                // coroutine starts.
                delay(1000)
            }
        }
    }

    /**
     * Public so other callers can also force the shutdown; the flow is cleared before prefs, then
     * the global switch, the fare, distance, driver-zone and no-zone filters and multi-app mode
     * are all turned off.
     */
    fun disableAllFiltersOnExpire() {
        _isSubscribed.value = false
        prefs.setSubscribed(false)
        // Force everything off
        prefs.setEnabled(false)
        fareFilter.setFilterEnabled(false)
        fareFilter.setDistanceFilterEnabled(false)
        locationFilter.setDriverZoneEnabled(false)
        locationFilter.setNoZoneEnabled(false)
        prefs.setMultiAppModeEnabled(false)
    }

    // PERIODIC SERVER HEARTBEAT: SYNCS REMAINING TIME, LOGS OUT BLOCKED USERS
    private fun startHeartbeatLoop() {
        // Runs on IO because each pass makes a network call, and it waits before the first check,
        // so the first heartbeat happens 30 seconds after creation.
        viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(30_000L) // Ping heartbeat every 30 seconds
                if (_isLoggedIn.value && prefs.getUserId() != null) {
                    val res = authRepository.checkHeartbeat()
                    // A failed Result is dropped by getOrNull, so a network error changes nothing
                    // and the loop keeps going.
                    res.getOrNull()?.let { payload ->
                        if (!payload.ok) {
                            // Only the reason "blocked" logs the user out; any other not-ok
                            // payload keeps the login but switches filters off.
                            if (payload.reason == "blocked") {
                                logout() // Force logged out if user was blocked
                            } else {
                                disableAllFiltersOnExpire() // Any other failure switches filters off
                            }
                        } else {
                            // An ok payload without secondsLeft changes nothing; otherwise prefs
                            // stores the new time and subscription state is read back from prefs
                            // rather than derived here.
                            payload.secondsLeft?.let { secs ->
                                prefs.updateServerSyncTime(secs)
                                _expiryFormatted.value = formatExpiryDate()
                                _isSubscribed.value = prefs.isSubscribed()
                                if (!prefs.isSubscribed()) {
                                    disableAllFiltersOnExpire()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // SETTINGS & NAVIGATION
    fun setServerUrl(url: String) {
        prefs.setBaseUrl(url)
        _serverUrl.value = prefs.getBaseUrl()
    }

    /**
     * No checks are made, so the UI can move to any tab, including DASHBOARD while logged out.
     */
    fun setTab(tab: AppTab) {
        _currentTab.value = tab
    }

    // LOGIN WITH CREDENTIALS ENTERED ON THE LOGIN SCREEN
    fun performLogin(identifier: String, password: String) {
        // Whitespace-only input counts as blank; on failure the error is set and no request is
        // launched.
        if (identifier.isBlank() || password.isBlank()) {
            _loginError.value = "Please enter email/phone and password"
            return
        }
        // The previous error is cleared before launching, and the loading flag is reset as soon as
        // the result arrives, before branching, so success and failure both end the spinner.
        _isLoggingIn.value = true
        _loginError.value = null
        viewModelScope.launch {
            val res = authRepository.login(identifier, password)
            _isLoggingIn.value = false
            if (res.isSuccess) {
                _userId.value = prefs.getUserId() ?: identifier
                _userIdentifier.value = prefs.getUserIdentifier() ?: identifier
                _isLoggedIn.value = true
                _isSubscribed.value = prefs.isSubscribed()
                _expiryFormatted.value = formatExpiryDate()
                _currentTab.value = AppTab.DASHBOARD
            } else {
                // The exception's message is preferred; the generic text is used only when the
                // message is null.
                _loginError.value = res.exceptionOrNull()?.message ?: "Login failed. Check email/phone & password."
            }
        }
    }

    /**
     * Checks run in order and only the first failure is shown; the length check also rejects an
     * empty password, and "12345" fails it at five characters.
     */
    fun performRegister(identifier: String, password: String, confirmPassword: String) {
        if (identifier.isBlank()) {
            _registerError.value = "Please enter your email or phone number"
            return
        }
        if (password.length < 6) {
            _registerError.value = "Password must be at least 6 characters"
            return
        }
        if (password != confirmPassword) {
            _registerError.value = "Passwords do not match"
            return
        }
        _isRegistering.value = true
        _registerError.value = null
        viewModelScope.launch {
            val res = authRepository.register(identifier, password, confirmPassword)
            _isRegistering.value = false
            if (res.isSuccess) {
                _userId.value = prefs.getUserId() ?: identifier
                _userIdentifier.value = prefs.getUserIdentifier() ?: identifier
                _isLoggedIn.value = true
                _isSubscribed.value = prefs.isSubscribed()
                _expiryFormatted.value = formatExpiryDate()
                _currentTab.value = AppTab.DASHBOARD
            } else {
                _registerError.value = res.exceptionOrNull()?.message ?: "Account registration failed."
            }
        }
    }

    fun performForgotSendOtp(identifier: String) {
        if (identifier.isBlank()) {
            _forgotError.value = "Please enter your registered email or phone number"
            return
        }
        _isForgotLoading.value = true
        _forgotError.value = null
        _forgotMsg.value = null
        viewModelScope.launch {
            val res = authRepository.forgotSendOtp(identifier)
            _isForgotLoading.value = false
            if (res.isSuccess) {
                // isSuccess was already checked, so getOrThrow returns the OTP string here.
                val returnedOtp = res.getOrThrow()
                _forgotOtpValue.value = returnedOtp
                _forgotStep.value = "verify"
                // The step moves to "verify" whether or not an OTP came back; the message includes
                // it only when it is non-blank.
                _forgotMsg.value = if (returnedOtp.isNotBlank()) "Your OTP is: $returnedOtp" else "OTP generated successfully!"
            } else {
                _forgotError.value = res.exceptionOrNull()?.message ?: "Could not find account with that email/phone."
            }
        }
    }

    /**
     * Only blankness of the OTP is checked here, and identifier is not checked, so both are passed
     * to the server as typed.
     */
    fun performForgotReset(identifier: String, otp: String, password: String, confirmPassword: String, onResetSuccess: () -> Unit) {
        if (otp.isBlank()) {
            _forgotError.value = "Please enter the 4-digit OTP"
            return
        }
        if (password.length < 6) {
            _forgotError.value = "New password must be at least 6 characters"
            return
        }
        if (password != confirmPassword) {
            _forgotError.value = "Passwords do not match"
            return
        }
        _isForgotLoading.value = true
        _forgotError.value = null
        viewModelScope.launch {
            val res = authRepository.forgotResetPassword(identifier, otp, password, confirmPassword)
            _isForgotLoading.value = false
            if (res.isSuccess) {
                val serverMsg = res.getOrThrow()
                // On success all forgot-password state is reset and the server message moves to
                // the login screen before onResetSuccess runs.
                _loginNotice.value = serverMsg // Server message shown as a login notice
                _forgotStep.value = "request"
                _forgotOtpValue.value = null
                _forgotError.value = null
                _forgotMsg.value = null
                onResetSuccess()
            } else {
                _forgotError.value = res.exceptionOrNull()?.message ?: "Invalid or expired OTP."
            }
        }
    }

    /**
     * Also clears the loading flag, so it can end a pending spinner; loginNotice is left
     * untouched.
     */
    fun resetForgotState() {
        _forgotStep.value = "request"
        _forgotOtpValue.value = null
        _forgotError.value = null
        _forgotMsg.value = null
        _isForgotLoading.value = false
    }

    fun clearLoginNotice() {
        _loginNotice.value = null
    }

    // ⚡ CREATES AN ORDER AND SHOWS THE UPI / QR PAYMENT OVERLAY
    fun createOrder(planId: String, amount: Double, days: Int) {
        // Passes null instead of a blank or missing stored user id.
        val activeUserId = if (!prefs.getUserId().isNullOrBlank()) prefs.getUserId() else null
        viewModelScope.launch {
            val res = authRepository.createOrder(planId, amount, days, activeUserId)
            res.onSuccess { orderResp ->
                if (orderResp.success && orderResp.orderId != null) {
                    val oid = orderResp.orderId
                    // When the server sends no payment URI, one is built from the requested amount
                    // with the order id as its note.
                    val upiUri = orderResp.upiUri ?: "upi://pay?pa=payee@ybl&pn=Merchant&am=${amount}&cu=INR&tn=$oid"
                    _activeOrderQr.value = QrPaymentData(
                        planName = orderResp.plan ?: planId,
                        amount = orderResp.amountDouble ?: amount,
                        orderId = oid,
                        days = days,
                        upiUri = upiUri,
                        qrImageUrl = orderResp.qrImageUrl
                    )
                } else {
                    val failedMsg = orderResp.error ?: "Failed to create order"
                    _loginNotice.value = failedMsg
                    _registerError.value = failedMsg
                }
            }.onFailure { exceptionObj ->
                val errMsg = exceptionObj.message ?: "Failed to create order"
                _loginNotice.value = errMsg
                _registerError.value = errMsg
            }
        }
    }

    // ✅ VERIFIES A CHECKOUT ORDER: EXTENDS AN EXISTING ACCOUNT OR RETURNS NEW CREDENTIALS
    suspend fun checkOrderVerification(orderId: String): CreatedCredentials? {
        // Returns non-null only on the fresh-account path when credentials were fetched; a failed
        // or unsuccessful verification, every upgrade, and missing credentials all return null.
        val verRes = authRepository.verifyOrder(orderId)
        val verObj = verRes.getOrNull() ?: return null
        if (!verObj.success) return null

        // Fetch the credentials created for this order
        val credRes = authRepository.fetchCreatedCredentials(orderId)
        // A failed credentials fetch gives null here but does not stop the upgrade path below.
        val credentials = credRes.getOrNull()
        
        val existingUid = prefs.getUserId()
        // Days come from the open payment overlay, or 1 if it was already cleared.
        val daysToAdd = _activeOrderQr.value?.days ?: 1
        
        if (!existingUid.isNullOrBlank()) {
            // THIS WAS AN UPGRADE EXTENSION!
            // Add the purchased days to the locally remaining seconds
            val currentSecs = prefs.getMonotonicSecondsRemaining()
            // Example: with 3600 seconds left and a 2-day plan, addedSecs = 2 * 24 * 3600 = 172800
            // and final = 176400.
            val addedSecs = daysToAdd * 24 * 3600L
            val final = currentSecs + addedSecs
            
            prefs.updateServerSyncTime(final)
            _isSubscribed.value = true
            _isLoggedIn.value = true
            _userId.value = existingUid
            _expiryFormatted.value = formatExpiryDate()
            
            // Update ticking countdown immediately
            val current = prefs.getMonotonicSecondsRemaining()
            _secondsRemaining.value = current
            // Same split as the countdown loop, repeated so the new time shows at once.
            val d = current / (24 * 3600)
            val h = (current % (24 * 3600)) / 3600
            val m = (current % 3600) / 60
            val s = current % 60
            _daysStr.value = String.format(Locale.US, "%02d", d)
            _hoursStr.value = String.format(Locale.US, "%02d", h)
            _minutesStr.value = String.format(Locale.US, "%02d", m)
            _secondsStr.value = String.format(Locale.US, "%02d", s)
            
            // Save the password from the created credentials
            credentials?.let { if (it.password.isNotBlank()) prefs.setSavedPassword(it.password) }
            
            // Perform quick background server heartbeat
            viewModelScope.launch(Dispatchers.IO) {
                authRepository.checkHeartbeat()
            }
            
            // Built after _expiryFormatted is refreshed, so the message shows the new expiry.
            _upgradeSuccessMessage.value = "Plan Upgraded Successfully!\n+${daysToAdd} Days added to account: $existingUid\nNew Expiry: ${_expiryFormatted.value}"
            _activeOrderQr.value = null
            _currentTab.value = AppTab.DASHBOARD
            // An upgrade returns null even though it succeeded; callers learn of it from
            // upgradeSuccessMessage.
            return null
        } else {
            // This was a fresh registration!
            credentials?.let { 
                _createdCredentials.value = it 
                _activeOrderQr.value = null
                // A non-local return from the inline let; when credentials are null the overlay
                // stays open and the method returns null.
                return it
            }
        }
        return null
    }

    fun clearOrderQr() {
        _activeOrderQr.value = null
    }

    fun clearCreatedCredentials() {
        _createdCredentials.value = null
    }

    fun logout() {
        // Apart from this repository call, only the flows change here; prefs, the filter managers,
        // plan and countdown fields are left as they were.
        authRepository.logout()
        _isLoggedIn.value = false
        _isSubscribed.value = false
        _userId.value = ""
        _userIdentifier.value = ""
        _currentTab.value = AppTab.LOGIN
    }

    fun clearHistory() {
        // Runs without waiting on IO and reports no result or error.
        viewModelScope.launch(Dispatchers.IO) {
            repository.clearHistory()
        }
    }
}
