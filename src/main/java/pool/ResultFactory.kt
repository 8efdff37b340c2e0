/*
 * The audio track that Host.call's audio operations write to: set when a stream starts (69),
 * written by 70, stopped, released and cleared by 71. Null while no stream is open.
 */
package pool

import android.media.AudioTrack

object ResultFactory {
    @JvmField
    var audioTrack: AudioTrack? = null
}
