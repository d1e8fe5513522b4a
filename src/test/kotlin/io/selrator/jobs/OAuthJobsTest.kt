/* Job J.34: social sign-in. */
package io.selrator.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import io.selrator.core.oauth.AppleOAuthConfig
import io.selrator.core.oauth.GoogleOAuthConfig
import io.selrator.core.oauth.OAuthConfig
import io.selrator.core.oauth.OAuthError
import io.selrator.core.oauth.OAuthManager
import io.selrator.core.oauth.OAuthProvider
import io.selrator.core.oauth.OAuthResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs OAuthManager on its own under Robolectric, without the SdkTest harness, and collects each
 * sign-in callback into results. Apple sign-in starts by launching an intent whose URL carries
 * client_id and a state. The test reads that intent back from the shadow activity and feeds a
 * redirect it builds itself to handleAppleRedirect. Google sign-in needs an
 * ActivityResultLauncher, supplied here as a stub that only records the intents it is given.
 */
@RunWith(RobolectricTestRunner::class)
class OAuthJobsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = mutableListOf<OAuthResult>()
    private fun manager(config: OAuthConfig) = OAuthManager(activity).apply { configure(config) }
    /**
     * Encodes one token segment as unpadded, unwrapped base64url. The test expects the manager to
     * take sub as userId and email from the middle segment.
     */
    private fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @Test fun appleRedirectIsAcceptedOnlyWithItsOwnState() {
        val apple = manager(OAuthConfig(apple = AppleOAuthConfig("svc.example", "https://app.example/cb")))
        val token = "${part("{}")}.${part("""{"sub":"apple-1","email":"a@b.example"}""")}.sig"
        apple.signIn(OAuthProvider.APPLE) { results += it }
        val url = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("svc.example", url.getQueryParameter("client_id"))
        // The state is copied from the launched URL, so this redirect matches the pending sign-in.
        val redirect = "https://app.example/cb#state=${url.getQueryParameter("state")}&id_token=$token"
        apple.handleAppleRedirect(Uri.parse(redirect))
        assertEquals(listOf(true, "apple-1", "a@b.example"), results[0].let { listOf(it.success, it.userId, it.email) })

        apple.signIn(OAuthProvider.APPLE) { results += it }
        // A forged state fails the pending sign-in with a state mismatch.
        apple.handleAppleRedirect(Uri.parse("https://app.example/cb#state=forged&id_token=$token"))
        // The state is spent: replaying the first good redirect fails too.
        apple.signIn(OAuthProvider.APPLE) { results += it }
        apple.handleAppleRedirect(Uri.parse(redirect))
        // Each of the three sign-ins ends in exactly one callback.
        assertEquals(3, results.size)
        assertTrue(results.drop(1).all { !it.success && it.error!!.message!!.contains("state mismatch") })
    }

    @Test fun googleSignInGoesAsFarAsPlayServicesAllow() {
        val launched = mutableListOf<Intent>()
        val launcher = object : ActivityResultLauncher<Intent>() {
            // Records the intent instead of launching anything.
            override fun launch(input: Intent?, options: ActivityOptionsCompat?) { launched += input!! }
            override fun unregister() {}
            override fun getContract(): ActivityResultContract<Intent, *> = ActivityResultContracts.StartActivityForResult()
        }
        val google = manager(OAuthConfig(google = GoogleOAuthConfig(webClientId = "web-client")))
        google.signIn(OAuthProvider.GOOGLE) { results += it }
        // Even with a launcher the Google path fails here, as the assertions below show.
        google.signIn(OAuthProvider.GOOGLE, launcher) { results += it }
        // This manager has no Apple config, so that sign-in fails with ProviderNotConfigured.
        google.signIn(OAuthProvider.APPLE) { results += it }
        assertEquals(3, results.size)
        assertFalse(results.any { it.success })
        // Without a launcher, the Google path fails at once with this message.
        assertEquals("Activity result launcher is required", results[0].error!!.message)
        // Without Play services the sign-in intent can't be built: reported, nothing launched.
        assertTrue(results[1].error!!.message!!.contains("com.google.android.gms.version") && launched.isEmpty())
        assertTrue(results[2].error is OAuthError.ProviderNotConfigured)
    }
}
