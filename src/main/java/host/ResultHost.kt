/*
 * Implementers get no data from the broadcast, only notice that one arrived.
 */
package host

/** A target of DownloadCompleteReceiver other than MainActivity: it is told of each broadcast. */
interface ResultHost {
    fun onBroadcast()
}
