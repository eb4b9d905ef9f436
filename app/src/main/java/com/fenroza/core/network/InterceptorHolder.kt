package com.fenroza.core.network

import javax.inject.Inject

/** 让 SessionRepository 拿到单例 AuthInterceptor（把自身设为其 refresher），避免依赖环。 */
class InterceptorHolder @Inject constructor(val authInterceptor: AuthInterceptor)
