/*
 * Saves an image file into the named album through MediaSaver and returns its result, turning
 * failures into the module's own exceptions.
 */
package app.aprs.audio

import kotlinx.coroutines.CoroutineScope

internal class SstvSaveAction(private val module: AprsAudioModule, private val path: String, private val album: String, private val displayName: String) : suspend (CoroutineScope) -> Any?  {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        try {
            return MediaSaver.saveImage(module.getContext(), path, album, displayName)
        }
        catch (e: MediaSaver.AndroidTenRequiredException) {
            // The Android-version refusal maps to SaveUnavailableException, so it stays apart from
            // general failures.
            throw SaveUnavailableException()
        } catch (e: RuntimeException) {
            throw SaveException(e.message ?: "could not save")
        }
    }
}
