package app.aprs.audio

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import expo.modules.aprsaudiomodem.Cm108PermissionOptions
import expo.modules.aprsaudiomodem.ConnectOptions
import expo.modules.aprsaudiomodem.CwSendOptions
import expo.modules.aprsaudiomodem.CwStartOptions
import expo.modules.aprsaudiomodem.SstvPictureOptions
import expo.modules.aprsaudiomodem.SstvSendOptions
import expo.modules.aprsaudiomodem.SstvStartOptions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.LinkedHashSet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import sstv.SstvMode
import sstv.SstvModeParser

/**
 * Expo module exposing the APRS audio modem, SSTV receive/send and CW
 * receive/send to JS.
 */
class AprsAudioModule : Module() {

  /** APRS audio modem; decoded frames and closes are forwarded to JS. */
  private val audioModem = AudioEngine(
    reactContext = { appContext.reactContext },
    onData = { bytes -> emitDataBytes(bytes) },
    onClose = { reason -> closeWithReason(reason) },
  )

  /**
   * Serialises connect, capture, disconnect, start, stop and send, so they never run over one
   * another.
   */
  private val mutex = Mutex()

  @Volatile
  private var sampleRate = 48000

  private val activeModes: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

  /** SSTV receiver; its events are forwarded to JS. */
  private val sstvReceiver = SstvDecoder(
    reactContext = { appContext.reactContext },
    events = object : SstvDecoder.SstvListener {
      override fun onImageStarted(fields: Map<String, Any?>) = sendEvent("onSstvStarted", fields)
      override fun onImageProgress(fields: Map<String, Any?>) = sendEvent("onSstvProgress", fields)
      override fun onImageComplete(fields: Map<String, Any?>) = sendEvent("onSstvFinished", fields)
      override fun onRecordingSaved(fields: Map<String, Any?>) = sendEvent("onSstvRecording", fields)
      override fun onIdHeard(fields: Map<String, Any?>) = sendEvent("onSstvId", fields)

      override fun onError(reason: String) = sendEvent("onSstvStopped", mapOf("reason" to reason))
    },
  )

  /** SSTV transmitter; progress and results are forwarded to JS. */
  private val sstvSender = SstvSender(
    events = object : SstvSender.SstvEvents {
      override fun onProgress(fields: Map<String, Any?>) = sendEvent("onSstvSendProgress", fields)
      override fun onResult(fields: Map<String, Any?>) = sendEvent("onSstvSendFinished", fields)
    },
  )

  /** Plays recordings back; tells JS when playback of a uri has stopped. */
  private val sstvPlayer = AudioPlayer { uri ->
    sendEvent("onSstvPlayback", mapOf("uri" to uri, "playing" to false))
  }

  /** Shared audio input for the SSTV and CW readers; a failure stops them all. */
  private val inputRouter = AudioCapture(
    reactContext = { appContext.reactContext },
    onFailed = ::stopAllWithReason,
  )

  /** Speaker copy of the received SSTV audio. */
  private val sstvSpeaker = SpeakerCopy(
    reactContext = { appContext.reactContext },
    tuning = SpeakerCopy.shortTuning,
    onChanged = { state, route ->
      sendEvent("onSstvSpeaker", mapOf("state" to state, "route" to route, "part" to "receive"))
    },
  ).apply {
    // The label comes from the route the readers actually hear, which may be the modem's route.
    setRouteLabelProvider { SpeakerCopy.routeLabel(inputRoute()) }
    // The receive speaker copy follows the modem's capture state, turning on and off with it.
    audioModem.setOnCaptureChanged { active -> setInputActive(active) }
  }

  /** Speaker copy of the SSTV audio being sent. */
  private val sstvSendSpeaker = SpeakerCopy(
    reactContext = { appContext.reactContext },
    tuning = SpeakerCopy.longTuning,
    onChanged = { state, route ->
      sendEvent("onSstvSpeaker", mapOf("state" to state, "route" to route, "part" to "send"))
    },
  )

  private val cwProcessor = CwReader { fields -> sendEvent("onCwHeard", fields) }

  private val cwSender = CwSender(
    events = object : CwSender.CwEvents {
      override fun onProgress(fields: Map<String, Any?>) = sendEvent("onCwSendProgress", fields)
      override fun onResult(fields: Map<String, Any?>) = sendEvent("onCwSendFinished", fields)
    },
  )

  /** Promise of the picker or camera activity that is still open. */
  private var pickPromise: Promise? = null

  /** The camera path needs its own file to capture into; remember it here
   *  until the camera hands back a success / cancel. */
  private var pendingCameraFile: File? = null

  override fun definition() = ModuleDefinition {
    Name("AprsAudioModem")

    Events(
      "onData", "onClose",
      "onSstvStarted", "onSstvProgress", "onSstvFinished", "onSstvRecording", "onSstvId",
      "onSstvPlayback", "onSstvSendProgress", "onSstvSendFinished", "onSstvStopped",
      "onSstvSpeaker",
      "onCwHeard", "onCwSendProgress", "onCwSendFinished", "onCwStopped",
    )

    Function("isSupported") {
      getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
    }

    Function("hasPermission") {
      ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    }

    AsyncFunction("connect") Coroutine { options: ConnectOptions ->
      mutex.withLock {
        // The permission is checked inside the lock so a connect cannot start while another start
        // or stop holds it.
        if (!hasRecordPermission()) throw MissingPermission()
        audioModem.connect(options)
      }
    }

    AsyncFunction("listDevices") Coroutine { ->
      if (!hasRecordPermission()) throw MissingPermission()
      AudioEngine.listDevices(getContext())
    }
    AsyncFunction("listPttDevices") Coroutine { -> audioModem.listPttDevices(getContext()) }
    AsyncFunction("requestPttPermission") Coroutine { options: Cm108PermissionOptions ->
      audioModem.requestPttPermission(getContext(), options)
    }

    AsyncFunction("write") Coroutine { data: String -> audioModem.write(data) }
    AsyncFunction("startCapture") Coroutine { device: Int ->
      mutex.withLock { audioModem.startCapture(device) }
    }

    Function("isCapturing") {
      audioModem.isCapturing()
    }

    AsyncFunction("disconnect") Coroutine { ->
      mutex.withLock {
        audioModem.disconnect()
        // The modem goes first; stopRunningModes then stops the readers only when the shared input
        // gives a reason.
        stopRunningModes()
      }
    }

    AsyncFunction("sstvStart") Coroutine { options: SstvStartOptions ->
      mutex.withLock {
        if (!hasRecordPermission()) throw MissingPermission()
        sstvReceiver.start(options, inputSourceFor(options))
      }
    }
    AsyncFunction("sstvStop") Coroutine { ->
      mutex.withLock {
        sstvSpeaker.stop()
        sstvReceiver.stop()
      }
    }
    Function("sstvSetLockedMode") { mode: String ->
      sstvReceiver.setLockedMode(mode)
    }
    Function("sstvSetSpeaker") { state: Boolean, level: Double ->
      sstvSpeaker.setEnabledWithVolume(state, level)
    }
    Function("sstvSetSendSpeaker") { state: Boolean, level: Double ->
      sstvSendSpeaker.setEnabledWithVolume(state, level)
    }
    Function("sstvStats") {
      // The current image is read once so mode, linesDone and height all describe the same
      // picture.
      val current = sstvReceiver.currentImage()
      mapOf(
        "listening" to sstvReceiver.isRunning(),
        "source" to if (sstvReceiver.isRunning()) inputRouter.source() else "",
        "level" to sstvReceiver.level().toDouble(),
        "receiving" to (current != null),
        "mode" to (current?.mode()?.name ?: ""),
        "linesDone" to (current?.linesDone() ?: 0),
        "height" to (current?.height() ?: 0),
        "inputRoute" to inputRoute(),
        "droppedChunks" to sstvReceiver.droppedChunks(),
        "speaker" to sstvSpeaker.state(),
      )
    }
    AsyncFunction("sstvSaveToPhotos") Coroutine { path: String, mode: String, name: String ->
      sstvReceiver.saveToPhotos(getContext(), path, mode, name)
    }
    AsyncFunction("shrinkPicture") Coroutine { path: String, size: Int, quality: Int ->
      sstvSender.shrinkPicture(getContext(), path, size, quality)
    }
    AsyncFunction("saveToDownloads") Coroutine { path: String, mode: String, name: String ->
      sstvReceiver.saveToDownloads(getContext(), path, mode, name)
    }
    Function("openWithViewer") { uri: String, mime: String ->
      val intent = Intent(Intent.ACTION_VIEW)
      // A blank mime type is sent as application/octet-stream, so the chooser still gets a type.
      intent.setDataAndType(Uri.parse(uri), if (mime.isBlank()) "application/octet-stream" else mime)
      // NEW_TASK is needed when no activity is open and the app context starts the viewer; the
      // read grant lets the viewer open content uris.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      try {
        (appContext.currentActivity ?: getContext()).startActivity(intent)
        true
      } catch (e: ActivityNotFoundException) {
        // False means no installed app can open this uri and type.
        false
      }
    }
    AsyncFunction("savePictureToPhotos") Coroutine { path: String, mode: String, name: String, extra: String ->
      sstvReceiver.savePicture(getContext(), path, mode, name, extra)
    }
    AsyncFunction("sstvSaveRecording") Coroutine { path: String, name: String ->
      sstvReceiver.saveRecording(getContext(), path, name)
    }
    AsyncFunction("sstvPlay") Coroutine { uri: String -> sstvPlayer.play(uri) }
    Function("sstvStopPlaying") { sstvPlayer.stop() }
    Function("sstvPlaybackPosition") { sstvPlayer.position }

    // The photo picker runs as an activity-for-result: launch it, keep
    // the promise, and resolve it from OnActivityResult.
    AsyncFunction("sstvPickPicture") { source: String, promise: Promise ->
      val activity = appContext.currentActivity
        ?: throw PickerException("no screen to open the picker from")
      // An earlier pick that never came back is resolved with null, so its caller is not left
      // waiting once this one takes over the single pending slot.
      pickPromise?.resolve(null)
      pickPromise = promise
      val intent = if (source == "camera") {
        val dir = File(getContext().cacheDir, "sstv-camera")
        dir.mkdirs()
        // Only one camera file is ever pending, so leftovers from earlier captures are deleted
        // here.
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "photo-" + System.currentTimeMillis() + ".jpg")
        pendingCameraFile = file
        val uri = FileProvider.getUriForFile(
          getContext(),
          getContext().packageName + ".aprsaudiomodem.camera",
          file,
        )
        Intent("android.media.action.IMAGE_CAPTURE").apply {
          // The camera writes the photo into this uri rather than returning it in the result
          // intent.
          putExtra("output", uri)
          // The intent carries no data uri, so the raw clip is what lets the grant flags below
          // reach the output uri; without them the camera app could not write into the file.
          clipData = ClipData.newRawUri("", uri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
      } else {
        pendingCameraFile = null
        if (Build.VERSION.SDK_INT >= 33) {
          Intent("android.provider.action.PICK_IMAGES")
        } else {
          Intent("android.intent.action.GET_CONTENT")
            .setType("image/*")
            .addCategory("android.intent.category.OPENABLE")
        }
      }
      try {
        // This function runs on the main queue, so the activity is started from the main thread.
        activity.startActivityForResult(intent, PICK_PICTURE_REQUEST)
      } catch (e: ActivityNotFoundException) {
        // Cleared before rejecting so a later activity result cannot settle a promise that has
        // already been rejected.
        pickPromise = null
        promise.reject(
          PickerException(
            if (source == "camera") "this phone has no camera app" else "this phone has no photo picker",
          ),
        )
      }
    }.runOnQueue(Queues.MAIN)

    OnActivityResult { _, payload ->
      if (payload.requestCode != PICK_PICTURE_REQUEST) return@OnActivityResult
      val promise = pickPromise ?: return@OnActivityResult
      // The promise and camera file are taken and cleared before any branch, so every path below
      // leaves no stale state behind.
      pickPromise = null
      val cameraFile = pendingCameraFile
      pendingCameraFile = null
      if (payload.resultCode != Activity.RESULT_OK) {
        promise.resolve(null)
        return@OnActivityResult
      }
      if (cameraFile != null) {
        // A camera can report success without writing anything; an empty file resolves to null
        // instead of a path to nothing.
        promise.resolve(if (cameraFile.length() > 0L) "file://" + cameraFile.absolutePath else null)
        return@OnActivityResult
      }
      // With no camera file pending, the picked picture arrives as a content uri in the result
      // intent.
      val data = payload.data?.data
      if (data == null) {
        promise.resolve(null)
        return@OnActivityResult
      }
      // Copies the picked picture into the cache so it can be read as a plain file.
      try {
        val dir = File(getContext().cacheDir, "sstv-picked")
        dir.mkdirs()
        // Each pick deletes the earlier copies, so a path returned by a previous pick stops
        // working after the next one.
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "picked-" + System.currentTimeMillis())
        val input = getContext().contentResolver.openInputStream(data)
          ?: throw IllegalStateException("the picture could not be read")
        input.use { source ->
          FileOutputStream(file).use { sink -> source.copyTo(sink) }
        }
        promise.resolve("file://" + file.absolutePath)
      } catch (e: Exception) {
        promise.reject(PickerException(e.message ?: "the picture could not be read"))
      }
    }

    AsyncFunction("sstvMakePicture") Coroutine { options: SstvPictureOptions ->
      sstvSender.makePicture(getContext(), options)
    }
    AsyncFunction("sstvSendSeconds") Coroutine { options: SstvSendOptions ->
      sstvSender.seconds(sstvRequest(options))
    }
    AsyncFunction("sstvSend") Coroutine { options: SstvSendOptions ->
      mutex.withLock { sstvSender.send(audioModem, sstvRequest(options)) }
    }
    Function("sstvStopSending") { sstvSender.cancel() }

    Function("sstvIsSending") { sstvSender.isSending() }

    AsyncFunction("sstvExportSound") Coroutine { options: SstvSendOptions, path: String ->
      sstvSender.export(sstvRequest(options), path)
    }

    AsyncFunction("cwStart") Coroutine { options: CwStartOptions ->
      mutex.withLock {
        if (!hasRecordPermission()) throw MissingPermission()
        cwProcessor.start(options)
      }
    }

    AsyncFunction("cwStop") Coroutine { ->
      mutex.withLock { cwProcessor.stop() }
    }

    Function("cwStats") {
      mapOf(
        "listening" to cwProcessor.isRunning(),
        "source" to if (cwProcessor.isRunning()) inputRouter.source() else "",
        "level" to cwProcessor.level().toDouble(),
        "pitchHz" to (cwProcessor.pitchHz() ?: 0.0),
        "wpm" to (cwProcessor.wpm() ?: 0.0),
        "markMsAgo" to if (cwProcessor.lastMarkAt() == 0L) {
          -1.0
        } else {
          (System.currentTimeMillis() - cwProcessor.lastMarkAt()).toDouble()
        },
        "pattern" to cwProcessor.pattern(),
        "inputRoute" to inputRoute(),
        "droppedChunks" to cwProcessor.droppedChunks(),
      )
    }

    AsyncFunction("cwSendSeconds") Coroutine { options: CwSendOptions ->
      cwSender.seconds(cwRequest(options))
    }

    AsyncFunction("cwSend") Coroutine { options: CwSendOptions ->
      mutex.withLock { cwSender.send(audioModem, cwRequest(options)) }
    }

    Function("cwStopSending") { cwSender.cancel() }

    Function("cwIsSending") { cwSender.isSending() }

    Function("isConnected") { audioModem.isRunning() }

    Function("stats") {
      mapOf(
        "running" to audioModem.isRunning(),
        "signalLevel" to audioModem.signalLevel().toDouble(),
        "framesDecoded" to audioModem.framesDecoded(),
        "fcsErrors" to audioModem.fcsErrors(),
        "framesRepaired" to audioModem.framesRepaired(),
        "modemMode" to (audioModem.modemMode()?.name ?: ""),
        "lastOffsetHz" to (audioModem.lastOffsetHz() ?: Double.NaN),
        "framesFx25Corrected" to audioModem.framesFx25Corrected(),
        "framesFx25" to audioModem.framesFx25(),
        "fx25CheckBytes" to audioModem.fx25CheckBytes(),
        "pttKind" to audioModem.pttKind(),
        "inputProcessingOff" to audioModem.inputProcessingOff(),
        "channelBusy" to audioModem.isChannelBusy(),
        "inputRoute" to audioModem.inputRoute(),
        "outputRoute" to audioModem.outputRoute(),
        "burstsSent" to audioModem.burstsSent(),
      )
    }

    Function("readLog") {
      AprsLog.start(appContext.reactContext)
      AprsLog.getLogEntries()
    }

    OnCreate {
      AprsLog.start(appContext.reactContext)
      AprsLog.log('I', "AprsAudioModem", "module started")
    }

    OnDestroy {
      // The senders transmit through audioModem, so they are cancelled before the modem is
      // disconnected at the end.
      sstvSender.cancel()
      cwSender.cancel()
      sstvPlayer.stop()
      // Sinks are detached before the readers stop, so no audio reaches a reader that is shutting
      // down.
      inputRouter.removeSink("sstv", audioModem)
      inputRouter.removeSink("cw", audioModem)
      audioModem.setInputSink(null)
      sstvSpeaker.stop()
      sstvReceiver.stop()
      cwProcessor.stop()
      audioModem.disconnect()
    }
  }

  // MARK: - Audio modem

  /** Sends each decoded frame to JS as a base64 payload event. */
  private fun emitDataBytes(bytes: ByteArray) {
    // NO_WRAP keeps the base64 on one line, with no line breaks inside the event payload.
    sendEvent("onData", mapOf("data" to Base64.encodeToString(bytes, Base64.NO_WRAP)))
  }

  /** Tears down the modem and the modes fed by it, then tells JS why. */
  private fun closeWithReason(reason: String) {
    // Runs when the modem itself closes, so the readers it feeds are stopped before JS hears the
    // reason.
    audioModem.disconnect()
    stopRunningModes()
    sendEvent("onClose", mapOf("reason" to reason))
  }

  private fun hasRecordPermission() =
    ContextCompat.checkSelfPermission(
      getContext(),
      Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

  /** Keeps a level inside (0, 1]; anything else falls back to 0.1. */
  private fun clampLevel(level: Double): Double =
    if (level > 0.0 && level <= 1.0) level else 0.1

  /**
   * Spacing falls back to the character speed when it is 0 or less: wpm 20 with spacing 0 sends at
   * 20/20. A hold level of 0, above 1, or NaN becomes 0.1.
   */
  private fun cwRequest(options: CwSendOptions): CwSender.Request =
    CwSender.Request(
      options.text,
      options.wpm,
      if (options.spacingWpm > 0.0) options.spacingWpm else options.wpm,
      options.pitchHz,
      options.hold,
      clampLevel(options.holdLevel),
    )

  /**
   * The mode table is parsed again on every call; a bad table or an unknown name rejects with
   * BadModeException.
   */
  private fun sstvRequest(options: SstvSendOptions): SstvSender.Request =
    SstvSender.Request(
      findMode(options.modesJson, options.mode),
      options.picture,
      options.cwId,
      options.cwWpm,
      options.cwPitchHz,
      options.cwHold,
      clampLevel(options.cwHoldLevel),
    )

  /** Route the SSTV and CW readers hear from: the modem's own route when they
   *  share its audio channel, else the shared input's. */
  private fun inputRoute(): Int {
    // When the readers share the modem's audio channel, the modem knows the real route and the
    // shared input does not.
    if (inputRouter.source() == "audio-channel") {
      return audioModem.inputRoute()
    }
    return inputRouter.inputRoute()
  }

  /** Requested audio source, or 6 (voice recognition) when none is given. */
  private fun inputSourceFor(options: SstvStartOptions): Int {
    // 0 is a valid source and is passed through; only negative values fall back.
    if (options.inputSource >= 0) {
      return options.inputSource
    }
    return 6
  }

  // MARK: - JSON → native value

  /** Parses a json array into nested maps and lists. */
  private fun parseJsonList(text: String): List<Any?> {
    // A JSONArray always converts to a List, so the cast holds; text that is not an array throws
    // from the JSONArray constructor.
    @Suppress("UNCHECKED_CAST")
    return convertJsonValue(JSONArray(text)) as List<Any?>
  }

  private fun convertJsonValue(value: Any?): Any? = when (value) {
    is JSONArray -> (0 until value.length()).map { convertJsonValue(value.get(it)) }
    is JSONObject -> value.keys().asSequence()
      .associateWith { convertJsonValue(value.get(it)) }
    // JSONObject.NULL becomes Kotlin null so callers never see the org.json sentinel.
    JSONObject.NULL -> null
    else -> value
  }

  /** Parses the mode table and picks the mode with the given name. */
  private fun findMode(modesJson: String, name: String): SstvMode {
    val modes = try {
      SstvModeParser.parse(parseJsonList(modesJson))
    } catch (e: RuntimeException) {
      throw BadModeException(e.message ?: "unreadable")
    }
    // If several modes share a name, the first one in the table wins.
    return modes.firstOrNull { it.name == name } ?: throw BadModeException("no mode called $name")
  }

  // MARK: - Modes

  /** Stops the modes fed by the shared input when the audio ends; does
   *  nothing when the input reports no reason. */
  private fun stopRunningModes() {
    // The sink names are copied into a set before the modes are stopped, so stopping cannot change
    // the list being read.
    val active = inputRouter.sinkNames().toSet()
    val reason = inputRouter.stopReason(audioModem) ?: return
    stopModes(active, reason)
  }

  /**
   * Only modes that are running get a stopped event, so JS never hears of a stop for a mode it had
   * not started.
   */
  private fun stopAllWithReason(reason: String) =
    stopModes(
      setOfNotNull(
        "sstv".takeIf { sstvReceiver.isRunning() },
        "cw".takeIf { cwProcessor.isRunning() },
      ),
      reason,
    )

  /** Stops the named modes, emitting one stopped event each. */
  private fun stopModes(names: Set<String>, reason: String) {
    if ("sstv" in names) {
      // The speaker copy is stopped before the receiver whose audio it copies.
      sstvSpeaker.stop()
      sstvReceiver.stop()
      sendEvent("onSstvStopped", mapOf("reason" to reason))
    }
    if ("cw" in names) {
      cwProcessor.stop()
      sendEvent("onCwStopped", mapOf("reason" to reason))
    }
  }

  /** Pauses or resumes the SSTV receiver, its speaker copy, and the CW reader
   *  together. */
  private fun setPaused(paused: Boolean) {
    sstvReceiver.setPaused(paused)
    sstvSpeaker.setPaused(paused)
    cwProcessor.setMuted(paused)
  }

  /**
   * Throws IllegalArgumentException with "no react context" when the module has no React context
   * yet.
   */
  private fun getContext(): Context =
    requireNotNull(appContext.reactContext) { "no react context" }

  companion object {
    /** Request code of the picture picker and camera activities. */
    private const val PICK_PICTURE_REQUEST = 21877
  }
}
