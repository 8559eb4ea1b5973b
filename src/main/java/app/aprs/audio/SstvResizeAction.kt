/*
 * Writes a scaled JPEG of the picture at the given URI into a cache subfolder and returns its file
 * URI with the new size and the source size.
 */
package app.aprs.audio

import kotlinx.coroutines.CoroutineScope
import java.io.File

// Make a smaller copy of a picture in the cache. On failure this removes
// whatever it wrote itself.
internal class SstvResizeAction(
    private val module: AprsAudioModule,
    private val _maxEdge: Int,
    private val _uri: String,
    private val _quality: Int
) : suspend (CoroutineScope) -> Map<String, Any> {
     override suspend fun invoke(scope: CoroutineScope): Map<String, Any> {
        val dir = File(module.getContext().cacheDir, "radio-files-shrunk")
        dir.mkdirs()
        // The name joins the max edge and nanoTime; for example, an edge of 1024 gives
        // photo-1024-<nanoTime>.jpg.
        val out = File(dir, "photo-" + _maxEdge + "-" + System.nanoTime() + ".jpg")
        try {
            val resized: PictureResizer.Result =
                PictureResizer.resize(module.getContext(), _uri, _maxEdge, _quality, out)
            return mapOf(
                "uri" to "file://" + resized.file.absolutePath,
                "width" to resized.width,
                "height" to resized.height,
                "sourceWidth" to resized.originalWidth,
                "sourceHeight" to resized.originalHeight,
            )
        }
        catch (e: RuntimeException) {
            out.delete()
            throw SaveException(e.message ?: "could not make a smaller copy" )
        }
        catch (e: OutOfMemoryError) {
            out.delete()
            throw SaveException("the photo is too big to make smaller")
        }
    }
}
