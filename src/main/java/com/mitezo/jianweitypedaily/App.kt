package com.mitezo.jianweitypedaily

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.mitezo.jianweitypedaily.net.http.NetworkManager
import com.mitezo.jianweitypedaily.ui.juhe.JuheAgreementWebViewActivity
import com.mitezo.jianweitypedaily.ui.main.MainActivity
import com.mitezo.jianweitypedaily.ui.splash.SplashActivity
import com.tencent.mmkv.MMKV
import com.wbyazta.sdk.core.AdController
import com.wbyazta.sdk.core.JuheAdConfig
import com.wbyazta.sdk.core.JuheAdHostRegistry
import o.ActivityTracker
import o.AdSession
import o.AppInitializer
import o.AppTracker
import o.Bootstrap
import o.EventLogger
import o.LifecycleCallbacks
import o.SplashGate
import o.decodeString
import o.prepareApp

class App : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        val propertyIdInput = decodeString("", charArrayOf())
        val adSession = AdSession.create()
        val adConfig = JuheAdConfig(
            propertyId = propertyIdInput,
            defaultHomeActivity = MainActivity::class.java,
            splashActivityClass = SplashActivity::class.java,
            showJuheWelcomeScreen = true,
            juheAgreementActivityClass = JuheAgreementWebViewActivity::class.java,
            userAgreementUrl = "",
            privacyPolicyUrl = "",
            channel = ""
        )
        check(adConfig.defaultHomeActivity != null) { "JuheAdConfig.defaultHomeActivity 不能为空" }
        prepareApp(this)
        adSession.context = applicationContext
        AppInitializer.initialize(applicationContext)
        ActivityTracker.track(this)
        // 全局 Activity 生命周期回调只注册一次
        if (!SplashGate.registered) {
            SplashGate.registered = true
            (applicationContext as Application).registerActivityLifecycleCallbacks(LifecycleCallbacks(4))
        }
        Bootstrap.start(this)
        adSession.config = adConfig
        JuheAdHostRegistry.configure(adConfig)
        AdController.instance.start(applicationContext, adConfig)
        AppTracker.attach(this)
        EventLogger.log(this, "install", 0L)
        MMKV.initialize(this)
        NetworkManager.init(this, debug = false)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
