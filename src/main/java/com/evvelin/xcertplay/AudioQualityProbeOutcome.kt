package com.evvelin.xcertplay

import androidx.lifecycle.lifecycleScope
import com.evvelin.xcertplay.media.AudioQualityCapabilities
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the audio-quality capability probe and wraps the outcome in a [Result]; cancellation is
 * rethrown rather than captured.
 */
private suspend fun CarPlayHostActivity.probeAudioQualityOutcome(force: Boolean): Result<AudioQualityCapabilities.Result> =
    try {
        Result.success(AudioQualityCapabilities.probe(applicationContext, force))
    } catch (e: CancellationException) {
        // Rethrown so cancellation still propagates instead of becoming a failed Result.
        throw e
    } catch (e: Throwable) {
        // Every other throwable, including Errors, is returned as a failure.
        Result.failure(e)
    }

/** Runs the probe off the main thread and hands its outcome to [onResult] on the main thread. */
internal fun CarPlayHostActivity.launchAudioQualityProbe(
    force: Boolean,
    onResult: (Result<AudioQualityCapabilities.Result>) -> Unit,
) {
    lifecycleScope.launch { onResult(withContext(Dispatchers.Default) { probeAudioQualityOutcome(force) }) }
}
