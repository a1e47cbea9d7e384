/*
 * Suspends while KhoLenh.cauHinhTrinh builds a CauHinhTrinh from the given Context.
 */
package vn.elmemex.app

import android.content.Context

/**
 * Callable only from a coroutine or another suspend function.
 */
suspend fun layCauHinhTrinh(app: Context): CauHinhTrinh = KhoLenh.cauHinhTrinh(app)
