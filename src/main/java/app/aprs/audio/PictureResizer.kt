/*
 * Decodes a picture from a content URI or a bare file path, shrinks it so its longer edge fits
 * maxEdge, turns it upright by its EXIF orientation, flattens any transparency onto white and
 * writes it as a JPEG to target. The source is opened three times: once for bounds, once for a
 * subsampled decode and once for EXIF. Each bitmap is recycled as soon as it is replaced.
 */
package app.aprs.audio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/** Writes a smaller, upright JPEG copy of a picture. */
object PictureResizer {

  /**
   * The width and height are those of the written JPEG, while the original width and height belong
   * to the source and are swapped for a 90 or 270 degree rotation.
   */
  class Result(
    val file: File,
    val width: Int,
    val height: Int,
    val originalWidth: Int,
    val originalHeight: Int,
  )

  private fun open(context: Context, uri: Uri, source: String): InputStream =
    context.contentResolver.openInputStream(uri)
      ?: throw IllegalArgumentException("cannot read $source")

  fun resize(
    context: Context,
    source: String,
    maxEdge: Int,
    quality: Int,
    target: File,
  ): Result {
    // A bare path becomes a file URI; anything else is parsed as given.
    val uri = Uri.parse(if (source.startsWith("/")) "file://$source" else source)

    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    open(context, uri, source).use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
      throw IllegalArgumentException("not a picture: $source")
    }

    // Largest power-of-two subsampling that still leaves at least twice the target edge.
    var sample = 1
    /**
     * For example, with a 4000 px long edge and maxEdge 500, 2000 and then 1000 both pass while
     * 500 stops the loop, so sample is 4 and the decode is about 1000 px.
     */
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge * 2) {
      sample *= 2
    }

    val decoded = open(context, uri, source).use {
      BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IllegalArgumentException("not a picture: $source")

    /**
     * Any failure while reading EXIF falls back to no rotation.
     */
    val rotation = try {
      open(context, uri, source).use {
        when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
          ExifInterface.ORIENTATION_ROTATE_180 -> 180f
          ExifInterface.ORIENTATION_ROTATE_90 -> 90f
          ExifInterface.ORIENTATION_ROTATE_270 -> 270f
          else -> 0f
        }
      }
    } catch (_: Exception) {
      0f
    }

    val swapped = rotation == 90f || rotation == 270f
    val originalWidth = if (swapped) bounds.outHeight else bounds.outWidth
    val originalHeight = if (swapped) bounds.outWidth else bounds.outHeight

    /**
     * The scale is capped at 1, so small pictures are never enlarged; a 1000 px decode with
     * maxEdge 500 gives 0.5.
     */
    val scale = minOf(1f, maxEdge.toFloat() / maxOf(decoded.width, decoded.height))
    val matrix = Matrix().apply {
      postScale(scale, scale)
      if (rotation != 0f) postRotate(rotation)
    }
    var output = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    /**
     * createBitmap can return the same instance when no transform is needed, so decoded is
     * recycled only when a new bitmap was made.
     */
    if (output !== decoded) decoded.recycle()

    if (output.hasAlpha()) {
      // JPEG has no alpha: flatten onto white.
      val flat = Bitmap.createBitmap(output.width, output.height, Bitmap.Config.ARGB_8888)
      Canvas(flat).apply {
        drawColor(Color.WHITE)
        drawBitmap(output, 0f, 0f, null)
      }
      output.recycle()
      output = flat
    }

    /**
     * Quality is clamped to 30..95, and the finally block recycles the output whether the write
     * succeeds or throws.
     */
    try {
      target.parentFile?.mkdirs()
      FileOutputStream(target).use { out ->
        if (!output.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(30, 95), out)) {
          throw IllegalStateException("could not write the smaller copy")
        }
      }
      return Result(target, output.width, output.height, originalWidth, originalHeight)
    } finally {
      output.recycle()
    }
  }
}
