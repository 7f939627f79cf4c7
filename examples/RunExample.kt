package examples

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

/**
 * Runs one example under Robolectric, the Android host: `RunExample <example class> <input file>`.
 * The example reads its input from the system property "example.input".
 */
fun main(args: Array<String>) {
    System.setProperty("example.input", args[1])
    val result = JUnitCore().run(Class.forName(args[0]))
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
