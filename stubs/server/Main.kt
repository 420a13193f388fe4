/*
 * Starts the stand-in IPTV servers of StandInServer.kt from the command line (test code, not part of the app):
 *
 *   mvn -B -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.server.MainKt
 *
 * Options, comma-separated in -Dexec.arguments=--port,9000 (not -Dexec.args, which the build's own exec step
 * would take): --port (default 8080), --data (default stubs/server/data), --media (a file the stream paths
 * play), --bind (default 127.0.0.1). Ctrl-C stops it.
 */
package stubs.server

import java.io.File

fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val bind = opts["bind"] ?: "127.0.0.1"
    val server = StandInServer.start(
        port = opts["port"]?.toInt() ?: 8080,
        dataDir = File(opts["data"] ?: "stubs/server/data"),
        media = opts["media"]?.let(::File),
        bind = bind,
        log = ::println,
    )
    val base = "http://$bind:${server.port}"
    println(
        """
        Stand-in servers at $base (accounts in the data folder's accounts.json)
          Xtream panel:   $base  (user demo, password demo)
          Stalker portal: $base/c/  (MAC 00:1A:79:00:00:01; answers at …/portal.php and …/server/load.php)
          M3U:            $base/files/channels.m3u
          XMLTV:          $base/files/guide.xml (also .gz, .xz)
          Registry:       $base/files/registry.json
        """.trimIndent(),
    )
    Thread.currentThread().join()
}
