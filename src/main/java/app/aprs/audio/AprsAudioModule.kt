package app.aprs.audio

import expo.modules.aprsaudiomodem.CwStartOptions
import expo.modules.aprsaudiomodem.ConnectOptions
import expo.modules.aprsaudiomodem.SstvPictureOptions
import expo.modules.aprsaudiomodem.SstvSendOptions
import app.framing.RadioMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File

// Sends an SSTV picture under the module's lock, with the work moved to the IO dispatcher.
internal class SstvSendJob(private val module: AprsAudioModule) {
    suspend fun execute(args: Array<Any?>): String {
        val options = args[0] as SstvSendOptions
        // The lock is held for the whole send on the IO dispatcher, so other work that takes
        // module.mutex waits until the send ends.
        return module.mutex.withLock {
            withContext(Dispatchers.IO) {
                SendCwJob(module, options).execute()
            }
        }
    }
}

// Plays the file at the path and returns the player's result.
internal class GetLevelJob(
    private val module: AprsAudioModule,
    private val path: String,
) {
    suspend fun execute(): Double =
        try {
            module.sstvPlayer.playFile(path)
        } catch (e: RuntimeException) {
            // e.message can be null; the fixed text keeps the new exception's message non-null.
            throw PlaybackException(e.message ?: "could not play")
        }
}

// Saves a file with the four given values.
internal class SaveFileJob(
    private val module: AprsAudioModule,
    private val sourcePath: String,
    private val displayName: String,
    private val mimeType: String,
    private val folder: String,
) {
    suspend fun execute(): Any? =
        try {
            MediaSaver.saveFile(module.appContext, sourcePath, displayName, mimeType, folder)
        } catch (e: MediaSaver.AndroidTenRequiredException) {
            // This catch comes before the RuntimeException one, so this case keeps its own
            // exception type.
            throw ScopedStorageException()
        } catch (e: RuntimeException) {
            throw SaveException(e.message ?: "could not save")
        }
}

// Saves the audio file at sourcePath under displayName.
internal class LoadProfileJob(
    private val module: AprsAudioModule,
    private val sourcePath: String,
    private val displayName: String,
) {
    suspend fun execute(): Any? =
        try {
            MediaSaver.saveAudio(module.appContext, sourcePath, displayName)
        } catch (e: MediaSaver.AndroidTenRequiredException) {
            throw ScopedStorageException()
        } catch (e: RuntimeException) {
            throw SaveException(e.message ?: "could not save")
        }
}

// Renders the chosen image at the chosen mode's pixel size, into a fresh cache file named by a timestamp.
internal class MakePictureJob(
    private val module: AprsAudioModule,
    private val options: SstvPictureOptions,
) {
    suspend fun execute(): Map<String, Any> {
        // The mode's size is needed before rendering starts.
        val mode = resolveSstvMode(module, options.modesJson, options.mode)

        val dir = File(module.appContext.cacheDir, "sstv-send")
        dir.mkdirs()
        // Every earlier file in sstv-send is deleted first, so only the newest picture stays in
        // the cache and a URI returned by an earlier call no longer points at a file.
        dir.listFiles()?.forEach { it.delete() }
        // The timestamp gives each call a new name and so a new URI.
        val file = File(dir, "picture-${System.currentTimeMillis()}.png")

        val result =
            try {
                PictureRenderer.render(
                    module.appContext,
                    PictureRenderer.RenderRequest(
                        source = options.source,
                        width = mode.width,
                        height = mode.height,
                        callsign = options.callsign,
                        text = options.text,
                        cardColour = options.cardColour,
                        zoom = options.zoom,
                        centreX = options.centreX,
                        centreY = options.centreY,
                        markupJson = options.markupJson,
                    ),
                    file,
                )
            } catch (e: RuntimeException) {
                throw PictureException(e.message ?: "the picture could not be made")
            }
        // The width and height come from the render result, not from the mode.
        return mapOf(
            "uri" to "file://${result.file.absolutePath}",
            "photoWidth" to result.width,
            "photoHeight" to result.height,
        )
    }
}

// Runs SstvExportCoroutine for the options and the given string on the IO dispatcher.
internal class SstvSendWithCallJob(private val module: AprsAudioModule) {
    suspend fun execute(args: Array<Any?>): Any? {
        // The options are args[0] and the URI is args[1]. No lock is taken here, unlike
        // SstvSendJob.
        val uri = args[1] as String
        val options = args[0] as SstvSendOptions
        return withContext(Dispatchers.IO) {
            SstvExportCoroutine(module, uri, options).execute()
        }
    }
}

// Sends an SSTV picture with the options and reports on which channel the audio went out.
internal class SendCwJob(
    private val module: AprsAudioModule,
    private val options: SstvSendOptions,
) {
    /** Sets the module's paused flag when the sender calls it. */
    private class KeyDownCallback(private val module: AprsAudioModule) : () -> Unit {
        override fun invoke() {
            module.paused = true
        }
    }

    /** Clears the module's paused flag when the sender calls it. */
    private class KeyUpCallback(private val module: AprsAudioModule) : () -> Unit {
        override fun invoke() {
            module.paused = false
        }
    }

    /** Builds the send's config, picks the channel by the modem's running flag, refuses while CW is being sent,
     then sends and reports the channel. */
    suspend fun execute(): String {
        val request = buildSstvSendConfigFor(module, options)
        // The channel is read once, before the send, so the reported channel is the modem state at
        // the start.
        val channel = if (module.aprsAudioModem.isRunning) "audio-channel" else "phone"
        // This check sits outside the try, so its message reaches the caller unchanged.
        if (module.cw.isBusy) throw SendException("CW is being sent")
        return try {
            module.sstvSender.send(
                request,
                module.aprsAudioModem,
                KeyDownCallback(module),
                KeyUpCallback(module),
                module.sstvSendSpeaker,
            )
            channel
        } catch (e: RuntimeException) {
            throw SendException(e.message ?: "could not send")
        }
    }
}

// How long the transmission will take.
internal class QueryCwJob(
    private val module: AprsAudioModule,
    private val options: SstvSendOptions,
) {
    suspend fun execute(): Double =
        module.sstvSender.durationOf(buildSstvSendConfigFor(module, options))
}

// Stops any previous modem, sets the sample rate (48000 when none is given) and starts the modem with the options.
internal class ConnectJob(
    private val module: AprsAudioModule,
    private val options: ConnectOptions,
) {
    suspend fun execute(): Boolean {
        // Any modem already running is stopped first, so connecting again restarts it with the new
        // options.
        module.aprsAudioModem.stop()
        // A rate of zero or less becomes 48000. It is stored on the module before start uses it. A
        // negative input source becomes 6.
        module.sampleRate = if (options.sampleRate > 0) options.sampleRate else 48_000
        module.aprsAudioModem.start(
            module.sampleRate,
            if (options.inputSource >= 0) options.inputSource else 6,
            options.outputStream,
            options.inputDeviceType,
            options.outputDeviceType,
            if (options.pttVendorId > 0) {
                // This branch runs only for a vendor id above zero; otherwise no PTT settings are
                // passed.
                PttSettings(options.pttVendorId, options.pttProductId, options.pttUseRts)
            } else {
                null
            },
            options.maximumEffort,
            RadioMode.from(options.modemMode),
            options.fx25CheckBytes,
            if (options.pttCm108Pin in 1..4) {
                // Only pins 1 to 4 give CM108 settings; any other pin passes null.
                Cm108PttSettings(
                    options.pttCm108Pin,
                    options.pttCm108VendorId,
                    options.pttCm108ProductId,
                    options.pttCm108Path,
                )
            } else {
                null
            },
        )
        // Start can return without the modem running. The input router is attached only after this
        // check passes.
        if (!module.aprsAudioModem.isRunning) throw NotRunningException()
        module.inputRouter.attach(module.aprsAudioModem)
        return true
    }
}

// Starts CW under the module's lock, with the work moved to the IO dispatcher; refuses before locking when the
// module is not started.
internal class CwStartJob(private val module: AprsAudioModule) {
    suspend fun execute(args: Array<Any?>): String {
        val options = args[0] as CwStartOptions
        // This is checked before taking the lock, so a call on a module that is not started fails
        // at once instead of waiting behind work that holds the lock.
        if (!module.isStarted) throw NotStartedException()
        return module.mutex.withLock {
            withContext(Dispatchers.IO) {
                CwKeyingJob(module, options).execute()
            }
        }
    }
}
