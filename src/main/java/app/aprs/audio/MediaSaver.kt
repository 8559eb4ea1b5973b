package app.aprs.audio

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.IOException

// Saves files into the phone's shared Pictures, Downloads and audio folders via MediaStore.
object MediaSaver {
  class AndroidTenRequiredException : RuntimeException("saving to the phone's photos needs Android 10")

  // Makes a name safe as a file or folder name: forbidden characters become spaces, the length is
  // capped at 60, and leading or trailing dots and spaces are trimmed.
  fun sanitizeAlbum(album: String): String =
    album.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), " ")
      .replace(Regex("\\s+"), " ").trim().take(60).trim('.', ' ')
      .ifEmpty { "APRS Connect SSTV" }

  // Copies a file into a MediaStore collection. The entry stays pending until the copy is done and
  // is deleted if the copy fails.
  private fun writeToMediaStore(
    context: Context,
    path: String,
    uri: Uri,
    displayName: String,
    mime: String,
    relativePath: String,
  ): String {
    // RELATIVE_PATH and IS_PENDING need API 29.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw AndroidTenRequiredException()
    // Accepts a plain path or a `file://` URI.
    val source = File(path.removePrefix("file://"))
    // A missing source fails before any MediaStore entry exists.
    require(source.isFile) { "no file at $path" }
    val resolver = context.contentResolver
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
      put(MediaStore.MediaColumns.MIME_TYPE, mime)
      put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
      // While pending, other apps cannot see the entry, so a half-copied file is never shown.
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val target = resolver.insert(uri, values) ?: error("the phone refused a new file")
    try {
      resolver.openOutputStream(target)?.use { out ->
        FileInputStream(source).use { it.copyTo(out) }
      } ?: error("could not write to the phone's storage")
      // The values are cleared so the update changes only IS_PENDING.
      values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
      resolver.update(target, values, null, null)
    } catch (e: RuntimeException) {
      // This also catches the error() calls above, so a failed write never leaves an empty pending
      // entry behind.
      resolver.delete(target, null, null); throw e
    } catch (e: IOException) {
      resolver.delete(target, null, null)
      // Write failures surface as IllegalStateException, the same type error() throws.
      throw IllegalStateException(e.message ?: "could not write to the phone's storage", e)
    }
    // The result is the new entry's content URI, not a file path.
    return target.toString()
  }

  // The file name these callers share: keep it whole if it already ends in the right extension.
  private fun fileNameWithExtension(displayName: String, ext: String): String =
    (sanitizeAlbum(displayName).takeIf { it != "APRS Connect SSTV" || displayName.isNotBlank() } ?: "SSTV")
      .let { base ->
        if (base.endsWith(".$ext", ignoreCase = true)) base else "$base.$ext"
      }

  // Saves a PNG into Pictures, in a folder named after the album.
  fun saveImage(context: Context, path: String, album: String, displayName: String): String =
    writeToMediaStore(
      context, path,
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      fileNameWithExtension(displayName, "png"),
      "image/png",
      "${Environment.DIRECTORY_PICTURES}/${sanitizeAlbum(album)}",
    )

  // Saves an image of the given type into Pictures, in a folder named after the album. A name that
  // already ends in .jpeg is kept as it is for JPEG images; unknown types are saved as PNG.
  fun saveImageAs(context: Context, path: String, album: String, displayName: String, mime: String): String {
    val ext = when (mime.lowercase()) {
      "image/jpeg", "image/jpg" -> "jpg"
      "image/png" -> "png"
      "image/webp" -> "webp"
      "image/heic" -> "heic"
      "image/heif" -> "heif"
      "image/gif" -> "gif"
      "image/bmp" -> "bmp"
      else -> "png"
    }
    // A name with no dot gives an empty type here.
    val typed = displayName.substringAfterLast('.', "").lowercase()
    // For example, "photo.JPEG" saved as image/jpeg keeps its name instead of becoming
    // "photo.JPEG.jpg".
    val name = if (ext == "jpg" && typed == "jpeg") displayName else fileNameWithExtension(displayName, ext)
    return writeToMediaStore(
      context, path,
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      name,
      if (ext == "png") "image/png" else mime.lowercase(),
      "${Environment.DIRECTORY_PICTURES}/${sanitizeAlbum(album)}",
    )
  }

  // Saves a file into Downloads.
  fun saveDownload(context: Context, path: String, displayName: String, mime: String): String {
    // MediaStore.Downloads exists only from API 29, so the check comes before it is referenced.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw AndroidTenRequiredException()
    // A blank name becomes "file" with no extension, and a blank type becomes
    // application/octet-stream.
    return writeToMediaStore(
      context,
      path,
      MediaStore.Downloads.EXTERNAL_CONTENT_URI,
      sanitizeAlbum(displayName).takeIf { displayName.isNotBlank() } ?: "file",
      mime.ifBlank { "application/octet-stream" },
      Environment.DIRECTORY_DOWNLOADS,
    )
  }

  // Saves a WAV recording into Recordings (API 31 and up) or Music
  fun saveAudio(context: Context, path: String, displayName: String): String {
    // DIRECTORY_RECORDINGS exists only from API 31.
    val folder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Environment.DIRECTORY_RECORDINGS
    else Environment.DIRECTORY_MUSIC
    return writeToMediaStore(
      context, path,
      MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
      fileNameWithExtension(displayName, "wav"),
      // The type Android's MIME table gives .wav; MediaStore refuses one it cannot map to an extension.
      "audio/x-wav",
      "$folder/APRS Connect SSTV",
    )
  }
}
