/*
 * Lets the page route call audio: setSpeaker puts the AudioManager into communication mode and
 * then sets the speaker, and reset returns it to normal mode with the speaker off.
 */
package ng.quantumcloud.jiro.rider

import android.content.Context
import android.media.AudioManager
import android.webkit.JavascriptInterface

/** Audio routing for the page's voice calls. */
@Suppress("DEPRECATION")
class CallAudioBridge(context: Context) {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @JavascriptInterface
    fun setSpeaker(on: Boolean) {
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = on
    }

    /** When the call ends. */
    @JavascriptInterface
    fun reset() {
        audio.mode = AudioManager.MODE_NORMAL
        audio.isSpeakerphoneOn = false
    }
}
