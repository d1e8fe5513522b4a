package io.selrator.core

import android.app.Application

/**
 * Runtime-facing contract for the Replay module.
 */
interface ReplayModuleInterface {
    /**
     * Enable Replay capture using remote-config-provided parameters.
     *
     * @param application The host app's Application context.
     * @param sampleRate Sampling rate for recording sessions.
     * @param maskAllInputs Whether all input fields are masked.
     */
    fun enableFromRemoteConfig(application: Application, sampleRate: Double, maskAllInputs: Boolean)

    /**
     * Whether Replay is currently active.
     */
    fun isReplayEnabled(): Boolean

    /**
     * Register providers that let Replay read SelraTor's current user identity.
     *
     * The default implementation is a no-op.
     */
    fun setIdentityProviders(anonymousId: () -> String?, customerId: () -> String?) {}
}
