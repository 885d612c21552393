/*
 * Runs a knock sequence against the tunnel IP of the service's current connection on its own
 * thread, logging each step through the service. Entries run in list order: 'P' sleeps for value
 * milliseconds, and 'I' runs one ping with value as the payload size. 'U' sends a one-byte UDP
 * datagram and 'T' starts a TCP connect, both to port value. The first exception ends the
 * sequence, and an interrupt is logged as "interrupted". "Stop port knocking" is logged either
 * way.
 */
package unnamed

import it.valrevan.edit.EditPortKnockingListActivity
import it.valrevan.vpnservice.VpnClientService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SocketChannel

class PortKnockingThread(
    private val service: VpnClientService,
    private val knockSequence: ArrayList<EditPortKnockingListActivity.KnockEntry>
) :
    Thread() {
    override fun run() {
        service.log("Start port knocking")
        try {
            // One buffer is reused: clear, put and flip reset it each time, so every datagram
            // carries the single zero byte.
            val packet = ByteBuffer.allocate(1)
            for (knock in knockSequence) {
                if (knock.type == 'P') {
                    service.log("Wait " + knock.value + " ms")
                    sleep(knock.value.toLong())
                } else if (knock.type == 'I') {
                    val args = ArrayList<String>()
                    val pingBinary = AppUtils.getPingExecutable(service)
                    // The ping setting may hold extra words, which are split on spaces into
                    // separate arguments ahead of "-c 1 -s <size> <ip>".
                    args.addAll(pingBinary.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray())
                    args.add("-c")
                    args.add("1")
                    args.add("-s")
                    args.add(knock.value.toString())
                    args.add(service.connection!!.tunnelIp)
                    // Joined only for the log line; the process gets the argument list itself.
                    var command = args[0]
                    for (i in 1 until args.size) {
                        command = command + " " + args[i]
                    }
                    service.log(command)
                    val pb = ProcessBuilder(args)
                    // stderr is merged into the output, so ping errors are logged with its normal
                    // output after the process exits.
                    pb.redirectErrorStream(true)
                    val process = pb.start()
                    process.waitFor()
                    BufferedReader(InputStreamReader(process.inputStream)).useLines { lines ->
                        lines.forEach {
                            service.log(it)
                        }
                    }
                } else {
                    // Any type other than 'U' or 'T' still builds this address but sends nothing.
                    val address = service.connection!!.tunnelIp
                    val destAddress = InetSocketAddress(address, knock.value)
                    if (knock.type == 'U') {
                        service.log("${service.connection!!.tunnelIp}:${knock.value}/UDP")
                        packet.clear()
                        packet.put(0.toByte())
                        packet.flip()
                        val channel = DatagramChannel.open()
                        // In non-blocking mode send returns at once and no reply is awaited.
                        channel.configureBlocking(false)
                        channel.send(packet, destAddress)
                        channel.close()
                    } else if (knock.type == 'T') {
                        service.log("${service.connection!!.tunnelIp}:${knock.value}/TCP")
                        val channel = SocketChannel.open()
                        // connect only starts the handshake here, and the channel is closed right
                        // away without waiting for it to finish.
                        channel.configureBlocking(false)
                        channel.connect(destAddress)
                        channel.close()
                    }
                }
            }
        } catch (e: InterruptedException) {
            service.log("interrupted")
        } catch (e: Exception) {
            service.log(e.toString())
        }
        service.log("Stop port knocking")
    }
}
