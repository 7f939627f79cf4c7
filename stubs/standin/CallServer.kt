// Starts the call server stand-in (stubs/callserver/server.js, a socket.io server on 127.0.0.1) as a
// Node.js process for the examples and tests; `npm install` in stubs/callserver fetches socket.io.
package standin

import java.io.File
import java.net.ServerSocket

class CallServer private constructor(private val process: Process, val url: String) {

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        /** Starts the server on a free local port and waits until it listens. */
        fun start(projectDir: File = File(".")): CallServer {
            val port = ServerSocket(0).use { it.localPort }
            val process = ProcessBuilder("node", File(projectDir, "stubs/callserver/server.js").path, port.toString())
                .redirectErrorStream(true)
                .start()
            val line = process.inputStream.bufferedReader().readLine()
            check(line == "listening $port") { "Call server did not start: $line" }
            return CallServer(process, "http://127.0.0.1:$port")
        }
    }
}
