package com.fenroza.core.ui

import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

/** 进程内安装一次 Coil 单例 ImageLoader，http(s) 图片经 OkHttp 拉取。 */
object CoilSetup {
    /**
     * Registers a process-wide Coil ImageLoader factory that adds an OkHttp network fetcher and
     * builds from the context Coil supplies.
     */
    fun install(context: Context) {
        SingletonImageLoader.setSafe { ctx ->
            ImageLoader.Builder(ctx)
                .components { add(OkHttpNetworkFetcherFactory()) }
                .build()
        }
    }
}
