/*
 * Keeps one running process per directory. The first caller takes an exclusive file lock, listens
 * on a Unix domain socket, and gets true. Later callers fail to lock, connect to that socket, and
 * get false. Each connection makes the first process run onShow.
 */
package net.torrerio.desktop.os

import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.StandardOpenOption

object SingleInstance {
    private var lock: FileLock? = null
    private var server: ServerSocketChannel? = null

    fun acquire(dir: File, tellOther: Boolean = true, onShow: () -> Unit): Boolean {
        dir.mkdirs()
        val sock = File(dir, "app.sock")
        val channel = FileChannel.open(File(dir, "app.lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        // tryLock returns null when another process holds the lock, and an exception is treated
        // the same way.
        val l = runCatching { channel.tryLock() }.getOrNull()
        if (l == null) {
            channel.close()
            if (tellOther) {
                runCatching {
                    SocketChannel.open(StandardProtocolFamily.UNIX).use { ch ->
                        ch.connect(UnixDomainSocketAddress.of(sock.toPath()))
                        // The listener never reads this; any connection counts as a show request.
                        ch.write(ByteBuffer.wrap("show\n".toByteArray()))
                    }
                }
            }
            return false
        }
        lock = l
        // Socket setup failures are swallowed. The lock is still held and true is returned, but
        // show requests then go unheard.
        runCatching {
            // Removes a leftover socket file, since binding fails if the path already exists.
            sock.delete()
            val s = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                .bind(UnixDomainSocketAddress.of(sock.toPath()))
            server = s
            Thread(
                {
                    while (true) {
                        // Accept fails once the channel is closed, which ends the loop.
                        val c = runCatching { s.accept() }.getOrNull() ?: break
                        runCatching { c.close() }
                        // Runs on this daemon thread, not the caller's thread.
                        runCatching { onShow() }
                    }
                },
                "torrerio-single-instance",
            ).apply { isDaemon = true }.start()
        }
        // Only the socket file is removed at exit; the lock file stays.
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { sock.delete() } })
        return true
    }
}
