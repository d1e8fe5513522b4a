package io.selrator.core.oauth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.browser.customtabs.CustomTabsIntent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

/**
 * Manages OAuth authentication
 *
 * Usage:
 * ```kotlin
 * val oauthManager = OAuthManager(context)
 * oauthManager.configure(OAuthConfig(
 *     google = GoogleOAuthConfig(clientIdForAndroid = "your-client-id"),
 *     apple = AppleOAuthConfig(serviceId = "your-service-id", redirectUri = "https://..."),
 *     facebook = FacebookOAuthConfig(appId = "your-app-id")
 * ))
 *
 * // Sign in with provider
 * oauthManager.signIn(OAuthProvider.GOOGLE) { result ->
 *     if (result.success) {
 *         println("Signed in with ${result.provider}: ${result.email}")
 *     }
 * }
 * ```
 */
class OAuthManager(private val context: Context) {

    private var oauthConfig: OAuthConfig? = null
    private var googleSignInClient: GoogleSignInClient? = null
    private var appleOAuthState: String? = null  // CSRF protection
    private var facebookLoginManagerRef: Any? = null  // LoginManager instance (reflection)

    // Result callback
    private var authCallback: ((OAuthResult) -> Unit)? = null
    private var currentProvider: OAuthProvider? = null

    /**
     * Configure OAuth providers
     */
    fun configure(config: OAuthConfig?) {
        this.oauthConfig = config

        // Initialize Google Sign-In if configured
        config?.google?.let { googleConfig ->
            googleConfig.clientIdForAndroid?.let { clientId ->
                initializeGoogleSignIn(clientId)
            }
        }

        Log.d(TAG, "OAuth configured: google=${config?.google != null}, apple=${config?.apple != null}, facebook=${config?.facebook != null}")
    }

    /**
     * Check if a provider is available
     */
    fun isProviderAvailable(provider: OAuthProvider): Boolean {
        return oauthConfig?.isProviderConfigured(provider) ?: false
    }

    /**
     * Initialize Google Sign-In
     */
    private fun initializeGoogleSignIn(clientId: String) {
        try {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .requestProfile()
                .build()

            googleSignInClient = GoogleSignIn.getClient(context, gso)
            Log.d(TAG, "Google Sign-In initialized with client ID: ${clientId.take(20)}...")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Google Sign-In", e)
        }
    }

    /**
     * Start sign-in flow
     *
     * @param provider OAuth provider to sign in with
     * @param launcher For Google Sign-In (Activity Result Launcher)
     * @param onResult Callback with OAuth result
     */
    fun signIn(
        provider: OAuthProvider,
        launcher: ActivityResultLauncher<Intent>? = null,
        onResult: (OAuthResult) -> Unit
    ) {
        if (!isProviderAvailable(provider)) {
            onResult(OAuthResult(
                provider = provider,
                success = false,
                error = OAuthError.ProviderNotConfigured(provider)
            ))
            return
        }

        this.authCallback = onResult
        this.currentProvider = provider

        when (provider) {
            OAuthProvider.GOOGLE -> signInWithGoogle(launcher)
            OAuthProvider.APPLE -> signInWithApple()
            OAuthProvider.FACEBOOK -> signInWithFacebook()
        }
    }

    /**
     * Sign in with Google
     */
    private fun signInWithGoogle(launcher: ActivityResultLauncher<Intent>?) {
        val client = googleSignInClient
        if (client == null) {
            Log.e(TAG, "Google Sign-In client not initialized")
            completeAuth(OAuthProvider.GOOGLE, error = OAuthError.ProviderNotConfigured(OAuthProvider.GOOGLE))
            return
        }

        if (launcher == null) {
            Log.e(TAG, "Activity result launcher is required for Google Sign-In")
            completeAuth(OAuthProvider.GOOGLE, error = OAuthError.Unknown("Activity result launcher is required"))
            return
        }

        try {
            val signInIntent = client.signInIntent
            launcher.launch(signInIntent)
            Log.d(TAG, "Google Sign-In intent launched")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch Google Sign-In", e)
            completeAuth(OAuthProvider.GOOGLE, error = OAuthError.Unknown(e.message ?: "Unknown error"))
        }
    }

    /**
     * Sign in with Apple
     *
     * Uses Chrome Custom Tabs to open Apple's OAuth page.
     * After authentication, Apple redirects to the configured redirectUri
     * with #id_token=... which the app handles via deep link.
     */
    private fun signInWithApple() {
        val config = oauthConfig?.apple
        if (config == null) {
            Log.e(TAG, "Apple OAuth not configured")
            completeAuth(OAuthProvider.APPLE, error = OAuthError.ProviderNotConfigured(OAuthProvider.APPLE))
            return
        }

        val serviceId = config.serviceId
        val redirectUri = config.redirectUri

        if (serviceId.isNullOrBlank() || redirectUri.isNullOrBlank()) {
            Log.e(TAG, "Apple OAuth missing serviceId or redirectUri")
            completeAuth(OAuthProvider.APPLE, error = OAuthError.ProviderNotConfigured(OAuthProvider.APPLE))
            return
        }

        // Generate CSRF state
        appleOAuthState = UUID.randomUUID().toString()

        val authUrl = buildAppleAuthUrl(serviceId, redirectUri, appleOAuthState!!)

        try {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            customTabsIntent.launchUrl(context, Uri.parse(authUrl))
            Log.d(TAG, "Apple Sign-In Custom Tab launched")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch Apple Sign-In Custom Tab", e)
            completeAuth(OAuthProvider.APPLE, error = OAuthError.Unknown("Failed to open Apple Sign-In: ${e.message}"))
        }
    }

    /**
     * Build Apple ID OAuth authorization URL (implicit flow)
     */
    private fun buildAppleAuthUrl(serviceId: String, redirectUri: String, state: String): String {
        val params = mapOf(
            "client_id" to serviceId,
            "redirect_uri" to redirectUri,
            "response_type" to "id_token",
            "scope" to "name email",
            "response_mode" to "fragment",
            "state" to state
        )
        val queryString = params.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        return "$APPLE_AUTH_URL?$queryString"
    }

    /**
     * Handle the Apple Sign-In redirect callback.
     */
    fun handleAppleRedirect(uri: Uri) {
        // Apple returns params in the URL fragment (after #)
        val fragment = uri.fragment
        if (fragment == null) {
            Log.e(TAG, "Apple redirect missing fragment")
            completeAuth(OAuthProvider.APPLE, error = OAuthError.InvalidResponse)
            return
        }

        // Parse fragment params
        val params = fragment.split("&").associate { pair ->
            val parts = pair.split("=", limit = 2)
            if (parts.size == 2) parts[0] to Uri.decode(parts[1]) else parts[0] to ""
        }

        // Validate CSRF state
        val returnedState = params["state"]
        val expectedState = appleOAuthState
        if (expectedState == null || returnedState != expectedState) {
            Log.e(TAG, "Apple OAuth state mismatch")
            completeAuth(OAuthProvider.APPLE, error = OAuthError.Unknown("OAuth state mismatch — possible CSRF attack"))
            appleOAuthState = null
            return
        }
        appleOAuthState = null

        // Check for error
        val error = params["error"]
        if (error != null) {
            if (error == "user_cancelled_authorize") {
                completeAuth(OAuthProvider.APPLE, error = OAuthError.UserCancelled)
            } else {
                completeAuth(OAuthProvider.APPLE, error = OAuthError.Unknown("Apple Sign-In error: $error"))
            }
            return
        }

        val idToken = params["id_token"]
        if (idToken == null) {
            Log.e(TAG, "Apple redirect missing id_token")
            completeAuth(OAuthProvider.APPLE, error = OAuthError.InvalidResponse)
            return
        }

        // Decode the JWT id_token to extract user info
        val payload = decodeJwtPayload(idToken)
        if (payload == null) {
            completeAuth(OAuthProvider.APPLE, error = OAuthError.InvalidResponse)
            return
        }

        val userId = payload.optString("sub", null)
        val email = payload.optString("email", null)

        // Apple may include user name in the "user" JSON param
        var userName: String? = null
        val userJson = params["user"]
        if (userJson != null) {
            try {
                val userObj = JSONObject(userJson)
                val nameObj = userObj.optJSONObject("name")
                if (nameObj != null) {
                    val firstName = nameObj.optString("firstName", "")
                    val lastName = nameObj.optString("lastName", "")
                    userName = "$firstName $lastName".trim().ifEmpty { null }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse Apple user name", e)
            }
        }

        Log.d(TAG, "Apple Sign-In success: $email")
        completeAuth(
            provider = OAuthProvider.APPLE,
            userId = userId,
            email = email,
            name = userName,
            idToken = idToken,
            accessToken = params["code"]
        )
    }

    /**
     * Decode the payload portion of a JWT token
     */
    private fun decodeJwtPayload(jwt: String): JSONObject? {
        return try {
            val parts = jwt.split(".")
            if (parts.size != 3) return null
            var payload = parts[1]
            // Add padding for Base64 decoding
            when (payload.length % 4) {
                2 -> payload += "=="
                3 -> payload += "="
            }
            val decoded = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP)
            JSONObject(String(decoded, Charsets.UTF_8))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decode JWT payload", e)
            null
        }
    }

    /**
     * Sign in with Facebook
     *
     * Does NOT depend on Facebook SDK at compile time — uses reflection.
     * The consumer app must include facebook-login as a dependency and initialize
     * FacebookSdk in their Application class.
     *
     * Flow:
     * 1. OAuthManager.signIn(FACEBOOK) → prepares for login
     * 2. Host app triggers Facebook's LoginButton or calls LoginManager.logInWithReadPermissions()
     * 3. The host app's Facebook callback forwards the result via handleFacebookResult()
     *
     * To complete, the host app calls:
     *   oauthManager.handleFacebookResult(userId, accessToken, email, name)
     *   or
     *   oauthManager.handleFacebookCancel()
     *   or
     *   oauthManager.handleFacebookError(error)
     */
    private fun signInWithFacebook() {
        val fbConfig = oauthConfig?.facebook
        if (fbConfig == null || !fbConfig.isValid) {
            Log.e(TAG, "Facebook OAuth not configured")
            completeAuth(OAuthProvider.FACEBOOK, error = OAuthError.ProviderNotConfigured(OAuthProvider.FACEBOOK))
            return
        }

        // Try to get Facebook SDK LoginManager via reflection
        try {
            val loginManagerClass = Class.forName("com.facebook.login.LoginManager")
            val getInstance = loginManagerClass.getMethod("getInstance")
            val loginManager = getInstance.invoke(null)
            facebookLoginManagerRef = loginManager

            // Broadcast an event that the host app's Facebook callback can respond to.
            // The host app bridges their callback manager result to handleFacebookResult()
            val intent = Intent("io.selrator.FACEBOOK_LOGIN_REQUESTED").apply {
                putStringArrayListExtra("permissions", arrayListOf("public_profile", "email"))
            }
            try {
                // Try androidx LocalBroadcastManager first
                val lbmClass = Class.forName("androidx.localbroadcastmanager.content.LocalBroadcastManager")
                val getInstanceLbm = lbmClass.getMethod("getInstance", Context::class.java)
                val lbmInstance = getInstanceLbm.invoke(null, context)
                val sendBroadcast = lbmClass.getMethod("sendBroadcast", Intent::class.java)
                sendBroadcast.invoke(lbmInstance, intent)
            } catch (_: ClassNotFoundException) {
                // Fallback: send a regular broadcast
                context.sendBroadcast(intent)
            }

            Log.d(TAG, "Facebook Login requested — host app should handle login and call handleFacebookResult()")

        } catch (e: ClassNotFoundException) {
            Log.w(TAG, "Facebook SDK not found in host app classpath")
            completeAuth(OAuthProvider.FACEBOOK, error = OAuthError.ProviderNotAvailable(
                OAuthProvider.FACEBOOK,
                "Facebook SDK not found. Add 'com.facebook.android:facebook-login' to your app's dependencies and initialize in Application.onCreate()."
            ))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to prepare Facebook Login", e)
            completeAuth(OAuthProvider.FACEBOOK, error = OAuthError.Unknown("Facebook SDK error: ${e.message}"))
        }
    }

    /**
     * Called by the host app when Facebook Login completes successfully.
     *
     * The host app's Facebook callback should forward here:
     * ```kotlin
     * LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
     *     override fun onSuccess(result: LoginResult) {
     *         val token = result.accessToken
     *         oauthManager.handleFacebookResult(
     *             userId = token.userId,
     *             accessToken = token.token,
     *             email = "...",  // from Graph API
     *             name = "..."    // from Graph API
     *         )
     *     }
     *     override fun onCancel() {
     *         oauthManager.handleFacebookCancel()
     *     }
     *     override fun onError(error: FacebookException) {
     *         oauthManager.handleFacebookError(error)
     *     }
     * })
     * ```
     */
    fun handleFacebookResult(userId: String?, accessToken: String?, email: String?, name: String?) {
        facebookLoginManagerRef = null

        if (userId == null) {
            completeAuth(OAuthProvider.FACEBOOK, error = OAuthError.InvalidResponse)
            return
        }

        Log.d(TAG, "Facebook Login success: $email")
        completeAuth(
            provider = OAuthProvider.FACEBOOK,
            userId = userId,
            email = email,
            name = name,
            accessToken = accessToken
        )
    }

    /**
     * Called by the host app when Facebook Login is cancelled by the user.
     */
    fun handleFacebookCancel() {
        facebookLoginManagerRef = null
        completeAuth(OAuthProvider.FACEBOOK, error = OAuthError.UserCancelled)
    }

    /**
     * Called by the host app when Facebook Login encounters an error.
     */
    fun handleFacebookError(error: Throwable) {
        facebookLoginManagerRef = null
        completeAuth(OAuthProvider.FACEBOOK, error = OAuthError.Unknown(error.message ?: "Facebook Login error"))
    }

    /**
     * Handle Google Sign-In result (call from onActivityResult)
     */
    fun handleGoogleSignInResult(data: Intent?) {
        try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            val account = task.getResult(ApiException::class.java)

            if (account != null) {
                Log.d(TAG, "Google Sign-In success: ${account.email}")
                completeAuth(
                    provider = OAuthProvider.GOOGLE,
                    userId = account.id,
                    email = account.email,
                    name = account.displayName,
                    idToken = account.idToken
                )
            } else {
                completeAuth(OAuthProvider.GOOGLE, error = OAuthError.InvalidResponse)
            }
        } catch (e: ApiException) {
            Log.e(TAG, "Google Sign-In failed: ${e.statusCode}", e)
            if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                completeAuth(OAuthProvider.GOOGLE, error = OAuthError.UserCancelled)
            } else {
                completeAuth(OAuthProvider.GOOGLE, error = OAuthError.Unknown("Sign-in failed: ${e.message}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Google Sign-In error", e)
            completeAuth(OAuthProvider.GOOGLE, error = OAuthError.Unknown(e.message ?: "Unknown error"))
        }
    }

    /**
     * Handle activity result from OAuth flows
     *
     * Call this from Activity's onActivityResult
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RC_GOOGLE_SIGN_IN -> handleGoogleSignInResult(data)
            // Apple Sign-In uses deep link redirect, not activity results
            // Facebook Login handled by host app via handleFacebookResult()
        }
    }

    /**
     * Complete OAuth flow with result
     */
    private fun completeAuth(
        provider: OAuthProvider,
        userId: String? = null,
        email: String? = null,
        name: String? = null,
        idToken: String? = null,
        accessToken: String? = null,
        error: Throwable? = null
    ) {
        val result = OAuthResult(
            provider = provider,
            success = error == null && userId != null,
            userId = userId,
            email = email,
            name = name,
            idToken = idToken,
            accessToken = accessToken,
            error = error
        )

        authCallback?.invoke(result)
        authCallback = null
        currentProvider = null
    }

    companion object {
        private const val TAG = "SelraTor.OAuthManager"

        const val RC_GOOGLE_SIGN_IN = 9001
        const val RC_FACEBOOK_LOGIN = 9002
        private const val APPLE_AUTH_URL = "https://appleid.apple.com/auth/authorize"
    }
}
