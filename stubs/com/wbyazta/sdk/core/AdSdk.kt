/*
 * Stand-in for the ad SDK that App.kt starts (it can't be had here and is not rebuilt). It keeps
 * the configuration it is handed and shows no ads; the app's own splash goes on to its home screen.
 */
package com.wbyazta.sdk.core

import android.content.Context

/** Ad configuration, kept as given. */
data class JuheAdConfig(
    val propertyId: String,
    val defaultHomeActivity: Class<*>?,
    val splashActivityClass: Class<*>,
    val showJuheWelcomeScreen: Boolean,
    val juheAgreementActivityClass: Class<*>,
    val userAgreementUrl: String,
    val privacyPolicyUrl: String,
    val channel: String,
)

/** Holds the configuration the host registered. */
object JuheAdHostRegistry {
    var config: JuheAdConfig? = null
        private set

    fun configure(config: JuheAdConfig) {
        this.config = config
    }
}

/** Starts nothing: no ad is loaded or shown. */
class AdController private constructor() {
    var started = false
        private set

    fun start(context: Context, config: JuheAdConfig) {
        started = true
    }

    companion object {
        val instance = AdController()
    }
}
