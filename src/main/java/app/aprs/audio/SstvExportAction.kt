package app.aprs.audio

import kotlinx.coroutines.CoroutineScope

internal class SstvExportAction(private val module: AprsAudioModule, private val _album: String, private val _name: String, private val _extension: String) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        try {
            // Same error mapping as SstvSaveAction, but through saveDownload; a failure without a
            // message is reported as "could not save".
            return MediaSaver.saveDownload(
                module.getContext(),
                _album,
                _name,
                _extension
            )
        } catch (e: MediaSaver.AndroidTenRequiredException) {
            throw SaveUnavailableException()
        } catch (e: RuntimeException) {
            throw SaveException(e.message ?: "could not save")
        }
    }

}
