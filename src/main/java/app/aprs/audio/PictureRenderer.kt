package app.aprs.audio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import org.json.JSONArray
import java.io.File
import kotlin.math.max

/**
 * Bakes a [RenderRequest] into the picture file that gets transmitted.
 *
 * Captions and markup are burned into the pixels. The renderer draws on an
 * ARGB_8888 bitmap and writes a PNG.
 */
object PictureRenderer {

    /** Result of a render: where the file landed and the source picture's size. */
    class RenderResult(val file: File, val width: Int, val height: Int)

    /** Everything the renderer needs. */
    class RenderRequest(
        /** Path or URI of the source photograph, empty when there is none. */
        val source: String,
        /** Output size. */
        val width: Int,
        val height: Int,
        val callsign: String,
        val text: String,
        /** Letterbox colour, 0xRRGGBB. Only used without an image. */
        val background: Int,
        val zoom: Double,
        val focusX: Double,
        val focusY: Double,
        /**
         * The draw-on-photo markup drawn over the picture, as a JSON array
         * of items: boxes, text, and pen and marker strokes. Blank means no
         * markup, and the captions are drawn instead.
         */
        val markupJson: String,
    )

    /**
     * Render the frame described by [request] and write it to [target]
     * through a `.part` file that is renamed into place. Recycles every
     * bitmap it makes.
     */
    fun render(context: Context, request: RenderRequest, target: File): RenderResult {
        /**
         * The output bitmap is the requested size, so every later coordinate is in output pixels.
         */
        val canvas = Bitmap.createBitmap(request.width, request.height, Bitmap.Config.ARGB_8888)
        val draw = Canvas(canvas)
        val hasMarkup = request.markupJson.isNotBlank()
        var sourceWidth = 0
        var sourceHeight = 0
        if (request.source.isEmpty()) {
            // Unpacks 0xRRGGBB, so 0x336699 gives red 0x33, green 0x66 and blue 0x99. Color.rgb
            // makes it opaque and ignores any high byte.
            draw.drawColor(
                android.graphics.Color.rgb(
                    (request.background shr 16) and 0xFF,
                    (request.background shr 8) and 0xFF,
                    request.background and 0xFF,
                ),
            )
            if (!hasMarkup) drawCaptions(draw, request)
        } else {
            val source = loadOrientedBitmap(context, request.source, request.width, request.height)
            // This is the decoded bitmap after subsampling and rotation, not the file's full pixel
            // size.
            sourceWidth = source.width
            sourceHeight = source.height
            // Black shows wherever the photo does not reach, such as when zoom is below 1 or the
            // focus shifts it.
            draw.drawColor(Color.BLACK)
            drawScaledBitmap(draw, source, request)
            source.recycle()
            // When markup is present the caption text comes from the markup,
            // so the captions are not drawn twice.
            if (!hasMarkup) drawBanners(draw, request)
        }
        if (hasMarkup) {
            drawMarkup(draw, JSONArray(request.markupJson), request.width, request.height)
        }
        target.parentFile?.mkdirs()
        /**
         * The PNG is written next to the target, so a reader never finds a half-written file under
         * the target name.
         */
        val temporary = File(target.parentFile, target.name + ".part")
        temporary.outputStream().use { output ->
            canvas.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        canvas.recycle()
        /**
         * renameTo can fail when the target already exists, so the target is deleted and the
         * rename tried once more. A second failure throws.
         */
        if (!temporary.renameTo(target)) {
            // Retry after removing an existing target.
            target.delete()
            if (!temporary.renameTo(target)) error("could not write the picture")
        }
        return RenderResult(target, sourceWidth, sourceHeight)
    }

    /** Captions on a plain background, centred below the middle. */
    private fun drawCaptions(canvas: Canvas, request: RenderRequest) {
        // For a height of 480, topSize is 105.6 and bottomSize is 43.2. The callsign baseline sits
        // at 271.7 and the text baseline at 340.8.
        val topSize = request.height * 0.22f
        val bottomSize = request.height * 0.09f
        val slot = request.height / 2f
        if (request.callsign.isNotBlank()) {
            drawText(
                canvas,
                text = request.callsign.trim(),
                leftX = null,
                baseline = slot + topSize * 0.3f,
                size = topSize,
                maxWidth = request.width * 0.9f,
                width = request.width,
            )
        }
        if (request.text.isNotBlank()) {
            drawText(
                canvas,
                text = request.text.trim(),
                leftX = null,
                baseline = slot + topSize * 0.3f + bottomSize * 1.6f,
                size = bottomSize,
                maxWidth = request.width * 0.9f,
                width = request.width,
            )
        }
    }

    /** Captions over a photograph, at the top and bottom left. */
    private fun drawBanners(canvas: Canvas, request: RenderRequest) {
        // For a height of 480, the margin is 19.2. The callsign baseline is at 72.2 and the text
        // baseline at 460.8.
        val margin = request.height * 0.04f
        val topSize = request.height * 0.13f
        val bottomSize = request.height * 0.075f
        if (request.callsign.isNotBlank()) {
            // drawText uses leftX as the left edge, so the margin is where the text starts.
            drawText(
                canvas, request.callsign.trim(), leftX = margin,
                baseline = margin + topSize * 0.85f, size = topSize,
                maxWidth = request.width - margin * 2,
            )
        }
        if (request.text.isNotBlank()) {
            drawText(
                canvas, request.text.trim(), leftX = margin,
                baseline = request.height - margin, size = bottomSize,
                maxWidth = request.width - margin * 2,
            )
        }
    }

    /**
     * White letters with a black outline. Shrinks to fit [maxWidth]. Drawn
     * from [leftX] when given, else centred across [width].
     */
    private fun drawText(
        canvas: Canvas,
        text: String,
        leftX: Float?,
        baseline: Float,
        size: Float,
        maxWidth: Float,
        width: Int = 0,
    ) {
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = size
        }
        val measured = fill.measureText(text)
        if (measured > maxWidth) {
            // The font shrinks in proportion to the overflow. A size of 100 measuring 800 with
            // maxWidth 600 becomes 75.
            fill.textSize = size * maxWidth / measured
        }
        // Copied after the shrink, so the stroke width follows the final size: 75 × 0.14 = 10.5
        // px.
        val outline = Paint(fill).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = fill.textSize * 0.14f
            strokeJoin = Paint.Join.ROUND
        }
        val left = if (leftX != null) {
            leftX
        } else {
            (width - fill.measureText(text)) / 2f
        }
        // The outline goes down first and the fill covers its inner half, leaving a rim around the
        // letters.
        canvas.drawText(text, left, baseline, outline)
        canvas.drawText(text, left, baseline, fill)
    }

    /**
     * Draws the markup items: boxes, text, and pen and marker strokes, with
     * coordinates relative to the canvas size.
     */
    private fun drawMarkup(canvas: Canvas, items: JSONArray, width: Int, height: Int) {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // Items with a missing or malformed colour are skipped entirely, whatever their kind.
            val itemColor = parseColour(item.optString("colour")) ?: continue
            when (item.optString("kind")) {
                "box" -> {
                    // Box fields are fractions of the canvas, so x 0.25 on a width of 640 gives
                    // 160. The default paint style fills the box.
                    canvas.drawRect(
                        (item.optDouble("x") * width).toFloat(),
                        (item.optDouble("y") * height).toFloat(),
                        (item.optDouble("x") * width).toFloat() +
                            (item.optDouble("w") * width).toFloat(),
                        (item.optDouble("y") * height).toFloat() +
                            (item.optDouble("h") * height).toFloat(),
                        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = itemColor },
                    )
                }
                "text" -> {
                    val text = item.optString("text").trim()
                    if (text.isEmpty()) continue
                    // Text size is a fraction of the height, not the width.
                    val textSize = (item.optDouble("size") * height).toFloat()
                    // With "center" alignment, x marks the text's middle; otherwise it marks the
                    // left edge.
                    val centred = item.optString("align") == "center"
                    val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = itemColor
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                        this.textSize = textSize
                        textAlign = if (centred) Paint.Align.CENTER else Paint.Align.LEFT
                    }
                    // The outline contrasts with the text colour.
                    val halo = Paint(glyph).apply {
                        color = if (isDarkColour(itemColor)) Color.WHITE else Color.BLACK
                        style = Paint.Style.STROKE
                        strokeWidth = textSize * 0.14f
                        strokeJoin = Paint.Join.ROUND
                    }
                    val x = (width * item.optDouble("x")).toFloat()
                    // y is the baseline, not the top of the text.
                    val y = (item.optDouble("y") * height).toFloat()
                    // Sticker text is drawn without the outline.
                    if (!item.optBoolean("sticker")) {
                        canvas.drawText(text, x, y, halo)
                    }
                    canvas.drawText(text, x, y, glyph)
                }
                "marker", "pen" -> {
                    val pathPoints = item.optJSONArray("points") ?: continue
                    // points is a flat x,y list. Fewer than one pair draws nothing, and the loop
                    // ignores an odd trailing value.
                    if (pathPoints.length() < 2) continue
                    val stroke = Path()
                    stroke.moveTo(
                        (pathPoints.optDouble(0) * width).toFloat(),
                        (pathPoints.optDouble(1) * height).toFloat(),
                    )
                    var vertex = 2
                    while (vertex + 1 < pathPoints.length()) {
                        stroke.lineTo(
                            (pathPoints.optDouble(vertex) * width).toFloat(),
                            (pathPoints.optDouble(vertex + 1) * height).toFloat(),
                        )
                        vertex += 2
                    }
                    // A dot is a stroke from a point to itself. Canvas
                    // draws nothing for a moveTo with no segment after
                    // it, so a one-point stroke would vanish instead of
                    // leaving the dot it was drawn as.
                    if (pathPoints.length() == 2) {
                        // 0.01 px is far below a pixel, so the round cap leaves a dot as wide as
                        // the stroke.
                        stroke.lineTo(
                            (pathPoints.optDouble(0) * width).toFloat() + 0.01f,
                            (pathPoints.optDouble(1) * height).toFloat(),
                        )
                    }
                    canvas.drawPath(
                        stroke,
                        Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            // The colour is set before alpha because setting the colour also
                            // replaces alpha.
                            color = itemColor
                            style = Paint.Style.STROKE
                            // Stroke width is a fraction of the height.
                            strokeWidth = (item.optDouble("width") * height).toFloat()
                            strokeCap = Paint.Cap.ROUND
                            strokeJoin = Paint.Join.ROUND
                            // Marker strokes are translucent.
                            if (item.optString("kind") == "marker") alpha = 102
                        },
                    )
                }
            }
        }
    }

    private fun drawScaledBitmap(canvas: Canvas, source: Bitmap, edit: RenderRequest) {
        // The larger ratio makes the picture cover the whole frame. For a 640×480 output and a
        // 1280×720 source, max(0.5, 0.667) gives 853×480 with the sides cropped. Zoom is clamped
        // to 0.05..20.
        val scale = max(
            edit.width.toDouble() / source.width,
            edit.height.toDouble() / source.height,
        ) * edit.zoom.coerceIn(0.05, 20.0)
        val widthOut = source.width * scale
        val heightOut = source.height * scale
        // Puts the focus point, a fraction of the scaled picture, at the canvas centre. A focus of
        // 0.5, 0.5 centres the picture.
        val left = edit.width / 2.0 - edit.focusX * widthOut
        val top = edit.height / 2.0 - edit.focusY * heightOut
        val drawn = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(
            source,
            Rect(0, 0, source.width, source.height),
            RectF(
                left.toFloat(),
                top.toFloat(),
                (left + widthOut).toFloat(),
                (top + heightOut).toFloat(),
            ),
            drawn,
        )
    }

    private fun isDarkColour(colour: Int): Boolean {
        // Luma weights; 96 on the 0..255 scale counts as dark.
        val luminance = Color.red(colour) * 0.299 +
            Color.green(colour) * 0.587 +
            Color.blue(colour) * 0.114
        return luminance < 96
    }

    private fun parseColour(value: String): Int? {
        // Only the whole-string #RRGGBB form is accepted, so colour names and #AARRGGBB, which
        // parseColor would take, are refused.
        if (!Regex("#[0-9A-Fa-f]{6}").matches(value)) return null
        return Color.parseColor(value)
    }

    /** Decode subsampled towards the output size, then apply EXIF rotation. */
    private fun loadOrientedBitmap(
        context: Context,
        path: String,
        maxWidth: Int,
        maxHeight: Int,
    ): Bitmap {
        val uri = if (path.startsWith("/")) Uri.fromFile(File(path)) else Uri.parse(path)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads only the header. Each pass opens a new stream because decoding consumes it.
        openStream(context, uri, path).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "not a picture: $path" }
        // The sample doubles only while the result stays at least twice the output in both
        // dimensions. For 4000×3000 into 640×480 it stops at 2, giving 2000×1500.
        var sample = 1
        while (
            bounds.outWidth / (sample * 2) >= maxWidth * 2 &&
            bounds.outHeight / (sample * 2) >= maxHeight * 2
        ) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = openStream(context, uri, path).use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: throw IllegalArgumentException("not a picture: $path")
        // Any failure reading EXIF counts as no rotation. Mirrored orientations also fall to 0.
        val degrees = try {
            openStream(context, uri, path).use {
                when (ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        } catch (error: Exception) {
            0f
        }
        if (degrees == 0f) return bitmap
        val matrix = Matrix().apply { postRotate(degrees) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap may return its input, which must not be recycled.
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }

    private fun openStream(context: Context, uri: Uri, path: String) =
        context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("cannot read $path")
}
