/*
 * Saves a downloaded file through MediaSaver as a suspending action and returns whatever
 * MediaSaver gives back.
 */
package app.aprs.audio

import kotlinx.coroutines.CoroutineScope

internal class SaveDownloadAction(private val module: AprsAudioModule, private val _sourcePath: String, private val _displayName: String, private val _mimeType: String) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        try {
            return MediaSaver.saveDownload(
                module.getContext(),
                _sourcePath,
                _displayName,
                _mimeType
            )
        } catch (e: MediaSaver.AndroidTenRequiredException) {
            // The Android-version refusal is kept apart from other save failures as its own
            // exception.
            throw SaveUnavailableException()
        } catch (e: RuntimeException) {
            // Any other runtime failure becomes SaveException, with fixed text when the message is
            // null.
            throw SaveException(e.message ?: "could not save")
        }
    }

}
