// Stand-in for the V2Ray core (a native engine that is not served here). It keeps the server it was
// started with and measures the connection as a timed TCP connect to that server's address and port.
package libv2ray

import java.net.InetSocketAddress
import java.net.Socket

class CoreController {

    var isRunning = false
        private set
    private var address: InetSocketAddress? = null

    /** Starts with the server's address and port; an address that doesn't resolve fails the start. */
    fun startLoop(serverAddress: String, serverPort: Int) {
        val target = InetSocketAddress(serverAddress, serverPort)
        if (target.isUnresolved) throw IllegalArgumentException("cannot resolve $serverAddress")
        address = target
        isRunning = true
    }

    fun stopLoop() {
        isRunning = false
        address = null
    }

    /** Milliseconds a TCP connect to the server takes; throws when it fails or the core is stopped. */
    fun measureDelay(timeoutMillis: Int): Long {
        val target = address ?: throw IllegalStateException("core is not running")
        val start = System.currentTimeMillis()
        Socket().use { it.connect(target, timeoutMillis) }
        return System.currentTimeMillis() - start
    }
}
