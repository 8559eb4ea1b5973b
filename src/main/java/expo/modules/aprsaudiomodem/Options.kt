package expo.modules.aprsaudiomodem

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

// The option objects JS passes to the audio modem module (app.aprs.audio.AprsAudioModule). A key
// JS leaves out keeps the value given here.

/** connect: the audio, the modem and the PTT. */
class ConnectOptions : Record {
  /** Capture and playback rate in Hz; 0 or less means 48000. */
  @Field val sampleRate: Int = 48000

  /** MediaRecorder.AudioSource; below 0 means 6, voice recognition. */
  @Field val inputSource: Int = -1

  /** AudioManager stream type of the transmit audio. */
  @Field val outputStream: Int = 3

  /** AudioDeviceInfo type of the preferred input and output; 0 leaves the choice to Android. */
  @Field val inputDeviceType: Int = 0
  @Field val outputDeviceType: Int = 0

  /** Serial PTT: a vendor id above 0 enables it; keys RTS when pttUseRts, else DTR. */
  @Field val pttVendorId: Int = 0
  @Field val pttProductId: Int = 0
  @Field val pttUseRts: Boolean = false

  /** Runs every demodulator the mode has, at the cost of more processing. */
  @Field val maximumEffort: Boolean = false

  /** "vhf1200" or "hf300". */
  @Field val modemMode: String = "vhf1200"

  /** FX.25 check bytes on transmit; 0 sends plain AX.25. */
  @Field val fx25CheckBytes: Int = 0

  /** CM108 PTT: a GPIO pin 1..4 enables it. */
  @Field val pttCm108Pin: Int = 0
  @Field val pttCm108VendorId: Int = 0
  @Field val pttCm108ProductId: Int = 0
  @Field val pttCm108Path: String = ""
}

/** requestPttPermission: which CM108 card, and whether to ask again after a refusal. */
class Cm108PermissionOptions : Record {
  @Field val vendorId: Int = 0
  @Field val productId: Int = 0
  @Field val path: String = ""
  @Field val ask: Boolean = false
}

/** cwStart: the pitch range to listen in, and the input. */
class CwStartOptions : Record {
  @Field val minHz: Double = 300.0
  @Field val maxHz: Double = 2500.0
  @Field val inputSource: Int = -1
  @Field val inputDeviceType: Int = 0
}

/** cwSend and cwSendSeconds. */
class CwSendOptions : Record {
  @Field val text: String = ""
  @Field val wpm: Double = 20.0

  /** Speed of the gaps between letters and words; 0 means wpm. */
  @Field val spacingWpm: Double = 0.0
  @Field val pitchHz: Double = 700.0

  /** Fills the gaps with a quiet hold tone, at holdLevel of the amplitude. */
  @Field val hold: Boolean = false
  @Field val holdLevel: Double = 0.1
}

/** sstvStart. */
class SstvStartOptions : Record {
  /** The SSTV mode table, a JSON array. */
  @Field val modesJson: String = ""

  /** Name of the only mode to receive; empty receives every mode. */
  @Field val lockedMode: String = ""

  /** Keeps a WAV recording of each picture. */
  @Field val record: Boolean = false
  @Field val inputSource: Int = -1
  @Field val inputDeviceType: Int = 0
}

/** sstvSend, sstvSendSeconds and sstvExportSound. */
class SstvSendOptions : Record {
  @Field val modesJson: String = ""
  @Field val mode: String = ""

  /** The picture to send: a file URI or a path. */
  @Field val picture: String = ""

  /** Call sign sent in CW after the picture; empty sends none. */
  @Field val cwId: String = ""
  @Field val cwWpm: Double = 20.0
  @Field val cwPitchHz: Double = 700.0
  @Field val cwHold: Boolean = false
  @Field val cwHoldLevel: Double = 0.1
}

/** sstvMakePicture: a picture at the chosen mode's size. */
class SstvPictureOptions : Record {
  @Field val modesJson: String = ""
  @Field val mode: String = ""

  /** Photograph to start from, as a path or URI; empty draws a card. */
  @Field val source: String = ""
  @Field val callsign: String = ""
  @Field val text: String = ""

  /** Card colour, 0xRRGGBB, used when there is no photograph. */
  @Field val cardColour: Int = 0
  @Field val zoom: Double = 1.0
  @Field val centreX: Double = 0.5
  @Field val centreY: Double = 0.5

  /** Markup drawn over the picture, a JSON array; empty draws the captions. */
  @Field val markupJson: String = ""
}
