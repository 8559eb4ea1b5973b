package app.aprs.audio

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.framing.RadioMode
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sstv.SstvMode
import sstv.SstvModeParser

/**
 * Expo module exposing the APRS audio modem, SSTV receive/send and CW
 * receive/send to JS.
 */
class AprsAudioModule : Module() {

  /** APRS audio modem; decoded frames and closes are forwarded to JS. */
  internal val audioModem = AprsAudioModem(
    reactContext = { appContext.reactContext },
    onData = { bytes -> emitDataBytes(bytes) },
    onClose = { reason -> closeWithReason(reason) },
  )

  /**
   * Serialises connect, capture, disconnect, start, stop and send, so they never run over one
   * another.
   */
  internal val mutex = Mutex()

  @Volatile
  internal var sampleRate = 48000

  private val activeModes: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

  /** SSTV receiver; its events are forwarded to JS. */
  internal val sstvReceiver = SstvDecoder(
    context = { appContext.reactContext },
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
  internal val sstvSender = SstvSender(
    events = object : SstvSender.SstvEvents {
      override fun onProgress(fields: Map<String, Any?>) = sendEvent("onSstvSendProgress", fields)
      override fun onResult(fields: Map<String, Any?>) = sendEvent("onSstvSendFinished", fields)
    },
  )

  /** Plays recordings back; tells JS when playback of a uri has stopped. */
  internal val sstvPlayer = AudioPlayer { uri ->
    sendEvent("onSstvPlayback", mapOf("uri" to uri, "playing" to false))
  }

  /** Shared audio input for the SSTV and CW readers; a failure stops them all. */
  internal val inputRouter = AudioCapture(
    contextProvider = { appContext.reactContext },
    onFailed = ::stopAllWithReason,
  )

  /** Speaker copy of the received SSTV audio. */
  internal val sstvSpeaker = SpeakerCopy(
    context = { appContext.reactContext },
    tuning = SpeakerCopy.shortTuning,
    changed = { state, route ->
      sendEvent("onSstvSpeaker", mapOf("state" to state, "route" to route, "part" to "receive"))
    },
  ).apply {
    // The label comes from the route the readers actually hear, which may be the modem's route.
    stateProvider = { SpeakerCopy.stateForInputType(inputRoute()) }
    // The receive speaker copy is off while the running modem's capture is down.
    audioModem.setOnCaptureChanged { active -> setSuspended(!active && audioModem.isRunning) }
  }

  /** Speaker copy of the SSTV audio being sent. */
  internal val sstvSendSpeaker = SpeakerCopy(
    context = { appContext.reactContext },
    tuning = SpeakerCopy.longTuning,
    changed = { state, route ->
      sendEvent("onSstvSpeaker", mapOf("state" to state, "route" to route, "part" to "send"))
    },
  )

  internal val cwProcessor = CwReader { fields -> sendEvent("onCwHeard", fields) }

  internal val cwSender = CwSender(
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

  /**
   * USB devices ("name#id") whose permission request was denied. They are not asked about again
   * unless the caller passes ask=true; a later grant removes them.
   */
  private val refusedDevices = Collections.synchronizedSet(HashSet<String>())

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
      SuspendConnectCall(this@AprsAudioModule)(arrayOf(options))
    }

    AsyncFunction("listDevices") Coroutine { ->
      if (!hasRecordPermission()) throw MissingPermission()
      coroutineScope { SstvSendCollector(this@AprsAudioModule)(this, arrayOf()) }
    }
    AsyncFunction("listPttDevices") Coroutine { -> cwStopDispatchCoroutine() }
    // CM108 PTT keys are USB HID, not serial; both names ask for the same permission.
    AsyncFunction("requestPttPermission") Coroutine { options: Cm108PermissionOptions ->
      requestCm108PttPermission(options)
    }
    AsyncFunction("requestCm108PttPermission") Coroutine { options: Cm108PermissionOptions ->
      requestCm108PttPermission(options)
    }

    AsyncFunction("write") Coroutine { data: String -> dataSendCoroutine(data) }
    AsyncFunction("startCapture") Coroutine { device: Int ->
      StartCaptureCall(this@AprsAudioModule)(arrayOf(device))
    }

    AsyncFunction("connectPort") Coroutine { inputDevice: Int ->
      withContext(Dispatchers.IO) {
        // Rejects the call before the port is touched when the modem is stopped.
        if (!audioModem.isRunning) throw NotRunningException()
        audioModem.startCapture(inputDevice)
      }
    }

    // The lock is taken before moving to the IO dispatcher, so waiting callers suspend rather
    // than hold an IO thread; sends never overlap.
    AsyncFunction("transmitText") Coroutine { text: String ->
      mutex.withLock {
        withContext(Dispatchers.IO) { dataSendCoroutine(text) }
      }
    }

    Function("isCapturing") {
      audioModem.isCapturing()
    }

    // The modem goes first; stopRunningModes then stops the readers only when the shared input
    // gives a reason.
    AsyncFunction("disconnect") Coroutine { -> DisconnectCall(this@AprsAudioModule)(arrayOf()) }

    AsyncFunction("sstvStart") Coroutine { options: SstvStartOptions ->
      SuspendStartSstvCall(this@AprsAudioModule)(arrayOf(options))
    }
    AsyncFunction("sstvStop") Coroutine { -> SstvStopCall(this@AprsAudioModule)(arrayOf()) }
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
        "listening" to sstvReceiver.isRunning,
        "source" to if (sstvReceiver.isRunning) inputRouter.state else "",
        "level" to sstvReceiver.level.toDouble(),
        "receiving" to (current != null),
        "mode" to (current?.mode?.name ?: ""),
        "linesDone" to (current?.lineCount ?: 0),
        "height" to (current?.height ?: 0),
        "inputRoute" to inputRoute(),
        "droppedChunks" to sstvReceiver.dropped,
        "speaker" to sstvSpeaker.state,
      )
    }
    AsyncFunction("sstvSaveToPhotos") Coroutine { path: String, mode: String, name: String ->
      SaveToPhotosCall(this@AprsAudioModule)(arrayOf(path, mode, name))
    }
    AsyncFunction("shrinkPicture") Coroutine { path: String, size: Int, quality: Int ->
      ShrinkPictureCall(this@AprsAudioModule)(arrayOf(path, size, quality))
    }
    AsyncFunction("saveToDownloads") Coroutine { path: String, mode: String, name: String ->
      SaveToDownloadsCall(this@AprsAudioModule)(arrayOf(path, mode, name))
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
      coroutineScope { SstvRecordCollector(this@AprsAudioModule)(this, arrayOf(path, mode, name, extra)) }
    }
    AsyncFunction("sstvSaveRecording") Coroutine { path: String, name: String ->
      coroutineScope { SstvFileCollector(this@AprsAudioModule)(this, arrayOf(path, name)) }
    }
    AsyncFunction("sstvPlay") Coroutine { uri: String ->
      coroutineScope { SstvPictureCollector(this@AprsAudioModule)(this, arrayOf(uri)) }
    }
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
      coroutineScope { SstvPictureOptionsCollector(this@AprsAudioModule)(this, arrayOf(options)) }
    }
    AsyncFunction("sstvSendSeconds") Coroutine { options: SstvSendOptions ->
      coroutineScope { SstvSendRequestCollector(this@AprsAudioModule)(this, arrayOf(options)) }
    }
    AsyncFunction("sstvSend") Coroutine { options: SstvSendOptions ->
      SstvSendJob(this@AprsAudioModule).execute(arrayOf(options))
    }
    Function("sstvStopSending") { sstvSender.cancel() }

    Function("sstvIsSending") { sstvSender.isSending }

    AsyncFunction("sstvExportSound") Coroutine { options: SstvSendOptions, name: String ->
      SstvExportSoundJob(this@AprsAudioModule).execute(arrayOf(options, name))
    }

    AsyncFunction("cwStart") Coroutine { options: CwStartOptions ->
      CwStartJob(this@AprsAudioModule).execute(arrayOf(options))
    }

    AsyncFunction("cwStop") Coroutine { -> cwStopCoroutineWrapper() }

    Function("cwStats") {
      mapOf(
        "listening" to cwProcessor.isRunning,
        "source" to if (cwProcessor.isRunning) inputRouter.state else "",
        "level" to cwProcessor.level.toDouble(),
        "pitchHz" to (cwProcessor.heardPitchHz ?: 0.0),
        "wpm" to (cwProcessor.heardWpm ?: 0.0),
        "markMsAgo" to if (cwProcessor.lastHeardMillis == 0L) {
          -1.0
        } else {
          (System.currentTimeMillis() - cwProcessor.lastHeardMillis).toDouble()
        },
        "pattern" to cwProcessor.text,
        "inputRoute" to inputRoute(),
        "droppedChunks" to cwProcessor.droppedChunks,
      )
    }

    AsyncFunction("cwSendSeconds") Coroutine { options: CwSendOptions ->
      cwSecondsCoroutineWrapper(arrayOf(options))
    }

    AsyncFunction("cwSend") Coroutine { options: CwSendOptions -> cwSendCoroutineWrapper(arrayOf(options)) }

    Function("cwStopSending") { cwSender.cancel() }

    Function("cwIsSending") { cwSender.isSending }

    Function("isConnected") { audioModem.isRunning }

    Function("stats") {
      mapOf(
        "running" to audioModem.isRunning,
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
      AprsLog.start(getContext())
      AprsLog.logEntries
    }

    OnCreate {
      AprsLog.start(getContext())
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
      audioModem.setAudioListener(null)
      sstvSpeaker.stop()
      sstvReceiver.stop()
      cwProcessor.stop()
      audioModem.stop()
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
    audioModem.stop()
    stopRunningModes()
    sendEvent("onClose", mapOf("reason" to reason))
  }

  internal fun hasRecordPermission() =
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
  internal fun cwRequest(options: CwSendOptions): CwSender.CwRequest =
    CwSender.CwRequest(
      text = options.text,
      wpm = options.wpm,
      gapWpm = if (options.spacingWpm > 0.0) options.spacingWpm else options.wpm,
      pitchHz = options.pitchHz,
      isFinal = options.hold,
      holdFraction = clampLevel(options.holdLevel),
    )

  /**
   * The mode table is parsed again on every call; a bad table or an unknown name rejects with
   * BadModeException.
   */
  internal fun sstvRequest(options: SstvSendOptions): SstvSender.SstvRequest =
    SstvSender.SstvRequest(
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
    if (inputRouter.state == "audio-channel") {
      return audioModem.inputRoute()
    }
    return inputRouter.routedDeviceType()
  }

  /** Requested audio source, or 6 (voice recognition) when none is given. */
  internal fun inputSourceFor(options: SstvStartOptions): Int {
    // 0 is a valid source and is passed through; only negative values fall back.
    if (options.inputSource >= 0) {
      return options.inputSource
    }
    return 6
  }

  // MARK: - JSON → native value

  /** Parses a json array into nested maps and lists. */
  internal fun parseJsonList(text: String): List<Any?> {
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
  internal fun findMode(modesJson: String, name: String): SstvMode {
    val modes = try {
      SstvModeParser.parseModes(parseJsonList(modesJson))
    } catch (e: RuntimeException) {
      throw BadModeException(e.message ?: "unreadable")
    } catch (e: JSONException) {
      throw BadModeException(e.message ?: "unreadable")
    }
    // If several modes share a name, the first one in the table wins.
    return modes.firstOrNull { it.name == name } ?: throw BadModeException("no mode called $name")
  }

  // MARK: - Modes

  /** Stops the modes fed by the shared input when the audio ends; does
   *  nothing when the input reports no reason. */
  internal fun stopRunningModes() {
    // The sink names are copied into a set before the modes are stopped, so stopping cannot change
    // the list being read.
    val active = inputRouter.sinkNames.toSet()
    val reason = inputRouter.releaseChannel(audioModem) ?: return
    stopModes(active, reason)
  }

  /**
   * Only modes that are running get a stopped event, so JS never hears of a stop for a mode it had
   * not started.
   */
  internal fun stopAllWithReason(reason: String) =
    stopModes(
      setOfNotNull(
        "sstv".takeIf { sstvReceiver.isRunning },
        "cw".takeIf { cwProcessor.isRunning },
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
  internal fun setPaused(paused: Boolean) {
    sstvReceiver.setPaused(paused)
    sstvSpeaker.setPaused(paused)
    cwProcessor.muted = paused
  }

  /**
   * Asks for USB permission to key PTT through a CM108 card. A device refused before is not asked
   * about again unless [opts] says ask.
   */
  private suspend fun requestCm108PttPermission(opts: Cm108PermissionOptions): Boolean {
    val ctx = getContext()
    val settings = Cm108PttSettings(3, opts.vendorId, opts.productId, opts.path)
    val usb = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
    val device = Cm108Ptt.findPttDevice(ctx, settings)
    // The key includes the device id as well as its name, so a remembered denial applies
    // to that exact device entry only.
    val key = device?.let { "${it.deviceName}#${it.deviceId}" }
    // Nothing to ask for: no USB service, no device, or permission already held.
    if (usb == null || device == null || key == null || usb.hasPermission(device)) return true
    // Without ask, a device denied before returns false at once and no prompt is shown.
    if (!opts.ask && key in refusedDevices) return false
    val granted = Cm108Ptt.requestPermission(ctx, settings)
    // A grant clears the remembered denial and a denial records it, so the set holds only
    // devices last refused.
    if (granted) refusedDevices.remove(key) else refusedDevices.add(key)
    return granted
  }

  /**
   * Throws IllegalArgumentException with "no react context" when the module has no React context
   * yet.
   */
  internal fun getContext(): Context =
    requireNotNull(appContext.reactContext) { "no react context" }

  companion object {
    /** Request code of the picture picker and camera activities. */
    private const val PICK_PICTURE_REQUEST = 21877
  }
}

// Sends an SSTV picture under the module's lock, with the work moved to the IO dispatcher.
internal class SstvSendJob(private val module: AprsAudioModule) {
    suspend fun execute(args: Array<Any?>): String {
        val options = args[0] as SstvSendOptions
        // The lock is held for the whole send on the IO dispatcher, so other work that takes
        // module.mutex waits until the send ends.
        return module.mutex.withLock {
            withContext(Dispatchers.IO) {
                SendPictureJob(module, options).execute()
            }
        }
    }
}

// Plays the file at the path and returns the player's result.
internal class PlayRecordingJob(
    private val module: AprsAudioModule,
    private val path: String,
) {
    suspend fun execute(): Double =
        try {
            module.sstvPlayer.play(path)
        } catch (e: RuntimeException) {
            // e.message can be null; the fixed text keeps the new exception's message non-null.
            throw PlaybackException(e.message ?: "could not play")
        }
}

// Saves a file with the four given values.
internal class SavePictureJob(
    private val module: AprsAudioModule,
    private val sourcePath: String,
    private val displayName: String,
    private val mimeType: String,
    private val folder: String,
) {
    suspend fun execute(): Any? =
        try {
            MediaSaver.saveImageAs(module.getContext(), sourcePath, folder, displayName, mimeType)
        } catch (e: MediaSaver.AndroidTenRequiredException) {
            // This catch comes before the RuntimeException one, so this case keeps its own
            // exception type.
            throw SaveUnavailableException()
        } catch (e: RuntimeException) {
            throw SaveException(e.message ?: "could not save")
        }
}

// Saves the audio file at sourcePath under displayName.
internal class SaveRecordingJob(
    private val module: AprsAudioModule,
    private val sourcePath: String,
    private val displayName: String,
) {
    suspend fun execute(): Any? =
        try {
            MediaSaver.saveAudio(module.getContext(), sourcePath, displayName)
        } catch (e: MediaSaver.AndroidTenRequiredException) {
            throw SaveUnavailableException()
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
        val mode = module.findMode(options.modesJson, options.mode)

        val dir = File(module.getContext().cacheDir, "sstv-send")
        dir.mkdirs()
        // Every earlier file in sstv-send is deleted first, so only the newest picture stays in
        // the cache and a URI returned by an earlier call no longer points at a file.
        dir.listFiles()?.forEach { it.delete() }
        // The timestamp gives each call a new name and so a new URI.
        val file = File(dir, "picture-${System.currentTimeMillis()}.png")

        val result =
            try {
                PictureRenderer.render(
                    module.getContext(),
                    PictureRenderer.RenderRequest(
                        source = options.source,
                        width = mode.width,
                        height = mode.height,
                        callsign = options.callsign,
                        text = options.text,
                        background = options.cardColour,
                        zoom = options.zoom,
                        focusX = options.centreX,
                        focusY = options.centreY,
                        markupJson = options.markupJson,
                    ),
                    file,
                )
            } catch (e: RuntimeException) {
                throw PictureException(e.message ?: "the picture could not be made")
            } catch (e: JSONException) {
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
internal class SstvExportSoundJob(private val module: AprsAudioModule) {
    suspend fun execute(args: Array<Any?>): Any? {
        // The options are args[0] and the URI is args[1]. No lock is taken here, unlike
        // SstvSendJob.
        val uri = args[1] as String
        val options = args[0] as SstvSendOptions
        return withContext(Dispatchers.IO) {
            module.sstvExportCoroutine(uri, options)
        }
    }
}

// Sends an SSTV picture with the options and reports on which channel the audio went out.
internal class SendPictureJob(
    private val module: AprsAudioModule,
    private val options: SstvSendOptions,
) {
    /** Sets the module's paused flag when the sender calls it. */
    private class KeyDownCallback(private val module: AprsAudioModule) : () -> Unit {
        override fun invoke() {
            module.setPaused(true)
        }
    }

    /** Clears the module's paused flag when the sender calls it. */
    private class KeyUpCallback(private val module: AprsAudioModule) : () -> Unit {
        override fun invoke() {
            module.setPaused(false)
        }
    }

    /** Builds the send's config, picks the channel by the modem's running flag, refuses while CW is being sent,
     then sends and reports the channel. */
    suspend fun execute(): String {
        val request = module.sstvRequest(options)
        // The channel is read once, before the send, so the reported channel is the modem state at
        // the start.
        val channel = if (module.audioModem.isRunning) "audio-channel" else "phone"
        // This check sits outside the try, so its message reaches the caller unchanged.
        if (module.cwSender.isSending) throw SendException("CW is being sent")
        return try {
            module.sstvSender.send(
                request,
                module.audioModem,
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
internal class SstvSecondsJob(
    private val module: AprsAudioModule,
    private val options: SstvSendOptions,
) {
    suspend fun execute(): Double =
        module.sstvSender.estimateDuration(module.sstvRequest(options))
}

// Stops any previous modem, sets the sample rate (48000 when none is given) and starts the modem with the options.
internal class ConnectJob(
    private val module: AprsAudioModule,
    private val options: ConnectOptions,
) {
    suspend fun execute(): Boolean {
        // Any modem already running is stopped first, so connecting again restarts it with the new
        // options.
        module.audioModem.stop()
        // A rate of zero or less becomes 48000. It is stored on the module before start uses it. A
        // negative input source becomes 6.
        module.sampleRate = if (options.sampleRate > 0) options.sampleRate else 48_000
        module.audioModem.start(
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
            RadioMode.findByName(options.modemMode),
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
        if (!module.audioModem.isRunning) throw NotRunningException()
        module.inputRouter.resumeChannel(module.audioModem)
        return true
    }
}

// Starts CW under the module's lock, with the work moved to the IO dispatcher; refuses before locking when the
// record permission is missing.
internal class CwStartJob(private val module: AprsAudioModule) {
    suspend fun execute(args: Array<Any?>): String {
        val options = args[0] as CwStartOptions
        // This is checked before taking the lock, so a call without the permission fails at once
        // instead of waiting behind work that holds the lock.
        if (!module.hasRecordPermission()) throw MissingPermission()
        return module.mutex.withLock {
            withContext(Dispatchers.IO) {
                module.cwStartCoroutine(options)
            }
        }
    }
}
