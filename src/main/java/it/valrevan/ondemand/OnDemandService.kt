/*
 * Keeps a placeholder VPN tunnel up that routes every profile's on-demand subnets into a local tun
 * interface, and when CertUtils.getFormatted reports an address inside one of those routes, it
 * calls that profile's connect and ends. Controller sends action A01 once VPN consent is in place;
 * that registers a connectivity receiver and starts or reconnects a VpnConnectionThread, while A02
 * or any other start tears everything down through stopVpn. The service thread, the receiver and
 * the worker share paused, reconnectRequested and stopped, always under one ReentrantLock. The
 * receiver and start commands set these flags, and run() checks them between tunnel reads. A
 * foreground notification with id 200 stays up while the service runs, and each state change is
 * broadcast locally as a status string.
 */
package it.valrevan.ondemand

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import it.valrevan.certutils.CertUtils
import it.valrevan.vpnservice.PrepareVpnServiceActivity
import it.valrevan.vpnservice.VpnClientService
import java.lang.ref.WeakReference
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.TreeSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import unnamed.AddressUtils
import unnamed.AppUtils
import unnamed.ConfigStore
import unnamed.Ipv6Prefix
import unnamed.Subnet
import unnamed.VpnProfile
import unnamed.WifiSsid

class OnDemandService : VpnService()
{
    /**
     * Worker that owns the tun descriptor. It waits for addresses on it, maps each one to a
     * profile, and stops after the first match, a stop request, or a failure.
     */
    inner class VpnConnectionThread: Thread()
    {
        /**
         * stopped ends run() for good. reconnectRequested makes run() close and rebuild the tunnel
         * once. paused is true while openTunnel waits on condition because the current SSID is
         * excluded.
         */
        private var stopped = false
        private var reconnectRequested = false
        private var paused = false
        private val lock = ReentrantLock()
        private val condition = lock.newCondition()

        /**
         * These are filled from the pair that CertUtils.checkIntArray writes at the start of
         * run(). Until then they stay -1, so a stop or reconnect request sent earlier passes -1 to
         * CertUtils.
         */
        private var controlFd: Int = -1
        private var pairFd: Int = -1
        /**
         * Rebuilt on each openTunnel. If a later profile has a subnet equal to an earlier key, it
         * replaces that key's profile.
         */
        private val routesV4 = HashMap<Subnet, VpnProfile>()
        private val routesV6 = HashMap<Ipv6Prefix, VpnProfile>()
        /**
         * Sorted copies of the route keys. run() scans them and takes the first network that
         * contains an address, so with overlapping routes the Subnet ordering decides which
         * profile wins.
         */
        private var networksV4: Set<Subnet> = TreeSet()
        private var networksV6: Set<Ipv6Prefix> = TreeSet()

        /**
         * Returns null when a stop or reconnect arrives during the pause. Otherwise it returns
         * whatever establish gives, which can also be null.
         */
        private fun openTunnel(): ParcelFileDescriptor?
        {
            try
            {
                lock.withLock {
                    // The SSID is checked only here. After resumeAll wakes the thread, the tunnel
                    // is built without checking again.
                    paused = !shouldConnectOnDemand()

                    while (paused)
                    // Interrupts are swallowed, so only a cleared paused flag ends this wait.
                    try { condition.await() } catch (_: InterruptedException) {}

                    if (reconnectRequested || stopped)
                    return null
                }
            }
            catch (_: Exception) {}

            // The IPv6 address is added only when the first IPv6 route appears, so a setup with
            // only IPv4 routes gets no IPv6 address on the tun.
            var firstV6 = true
            val builder = Builder()
            builder.addAddress("169.254.1.111", 32)
            if (Build.VERSION.SDK_INT >= 21) {
                builder.allowBypass()
                // addDisallowedApplication throws when the package is not installed. Ignoring that
                // lets the tunnel build anyway.
                try { builder.addDisallowedApplication("com.android.vending") } catch (_: Exception) {}
            }

            // The maps are cleared before each rebuild so that routes removed from a profile are
            // no longer matched.
            this.routesV4.clear()
            this.routesV6.clear()

            for (profile in ConfigStore.getProfiles()) {
                for (route in profile.onDemandRoutes) {
                    if (AddressUtils.isIpv4(route.address)) {
                        try
                        {
                            val subnet = Subnet(route.address, route.prefixLength)
                            this.routesV4[subnet] = profile
                        }
                        catch (_: Exception)
                        {
                            // A route that the Subnet constructor rejects is skipped before
                            // addRoute, so the tun never carries a network that run() cannot map
                            // back to a profile.
                            continue
                        }
                        builder.addRoute(route.address, route.prefixLength)
                    } else if (AddressUtils.isIpv6(route.address)) {
                        if (firstV6) {
                            // This address is derived from android_id. If creating or adding it
                            // fails, the IPv6 routes are still added.
                            try { builder.addAddress(createIpv6Address(null), 64) } catch (_: Exception) {}
                            firstV6 = false
                        }
                        try
                        {
                            val prefix = Ipv6Prefix(route.address, route.prefixLength)
                            this.routesV6[prefix] = profile
                        }
                        catch (_: Exception)
                        {
                            continue
                        }
                        builder.addRoute(route.address, route.prefixLength)
                    }
                }
            }

            // The snapshots are taken after the maps are filled, so lookups in run() see exactly
            // the routes passed to the builder.
            this.networksV4 = TreeSet(this.routesV4.keys)
            this.networksV6 = TreeSet(this.routesV6.keys)

            // The notification and status are sent before establish, so they appear even if
            // establish then returns null.
            showStatusNotification()
            sendStatus("ODS.S03")

            return builder.establish()
        }

        /**
         * True only while openTunnel is blocked on an excluded SSID.
         */
        val isWaiting: Boolean get() =
            lock.withLock { this.paused }

        /**
         * The flag is set before paused is cleared, so a woken openTunnel returns null and run()
         * takes the reconnect branch. The pairFd call happens under the same lock.
         */
        fun requestReconnect()
        {
            lock.withLock {
                this.reconnectRequested = true
                if (this.paused) {
                    this.paused = false
                    condition.signal()
                }
                CertUtils.runNativeIntBytes(this.pairFd, ByteArray(1))
            }
        }

        /**
         * Clears paused without setting any flag, so openTunnel carries on and builds the tunnel.
         */
        fun resumeAll()
        {
            lock.withLock {
                if (this.paused) {
                    this.paused = false
                    condition.signalAll()
                }
            }
        }

        /**
         * Same wake-up as requestReconnect, but with stopped, so run() breaks at its next check.
         */
        fun requestStop()
        {
            lock.withLock {
                this.stopped = true
                if (this.paused) {
                    this.paused = false
                    condition.signal()
                }
                CertUtils.runNativeIntBytes(this.pairFd, ByteArray(1))
            }
        }

        fun isStopRequested(): Boolean =
            lock.withLock { this.stopped }

        /**
         * The loop ends on a stop, a reconnect while on-demand is disabled, a null result from
         * getFormatted, or a hand-off to a profile. Every exit falls through to the cleanup after
         * the loop.
         */
        override fun run()
        {
            val fdPair = IntArray(2)
            // Without a descriptor pair the thread returns at once and stopped stays false, unlike
            // the normal exit path.
            if (!CertUtils.checkIntArray(fdPair))
                return

            this.controlFd = fdPair[0]
            this.pairFd = fdPair[1]
            var pfd: ParcelFileDescriptor? = null

            try
            {
                while (true)
                {
                    // pfd stays open across iterations. Only a reconnect or a close before
                    // connecting sets it back to null.
                    if (pfd == null)
                        pfd = openTunnel()

                    lock.lock()
                    try
                    {
                        if (this.stopped)
                            break

                        // The flag is cleared before closing, so a single request rebuilds the
                        // tunnel only once.
                        if (this.reconnectRequested) {
                            this.reconnectRequested = false

                            // If on-demand was turned off, a reconnect ends the thread instead of
                            // rebuilding.
                            if (AppUtils.isDisableConnectOnDemand(this@OnDemandService))
                                break

                            if (pfd != null) {
                                try { pfd.close() } catch (_: Exception) {}
                                pfd = null
                            }
                            continue
                        }
                    }
                    finally
                    {
                        lock.unlock()
                    }

                    // If pfd is null here (establish returned null), the throw reaches the outer
                    // catch and ends the thread. A null address ends the loop, and an empty one
                    // means nothing to match, so the tun is read again.
                    val address = CertUtils.getFormatted(this.controlFd, pfd?.fd ?: throw NullPointerException())
                    if (address == null)
                        break

                    if (address.isEmpty())
                        continue

                    try
                    {
                        val addr = InetAddress.getByName(address)
                        val profile: VpnProfile?

                        if (addr is Inet4Address)
                        {
                            val subnet = this.networksV4.firstOrNull { it.contains(Subnet(addr, 32)) }
                            profile = if (subnet == null) null else this.routesV4[subnet]
                        }
                        else
                        {
                            // Any non-IPv4 result is cast to Inet6Address. A failed cast is caught
                            // below and the address is ignored.
                            val prefix = this.networksV6.firstOrNull { it.contains(Ipv6Prefix(addr as Inet6Address, 128)) }
                            profile = if (prefix == null) null else this.routesV6[prefix]
                        }

                        if (profile != null) {
                            // While an excluded SSID is active, a matched address is dropped and
                            // the tunnel keeps watching.
                            if (!shouldConnectOnDemand())
                                continue

                            // Otherwise the tun stays open through profile.connect and is closed
                            // only in the cleanup after the loop.
                            if (AppUtils.shouldCloseTunBeforeOpen(this@OnDemandService)) {
                                try { pfd!!.close() } catch (_: Exception) {}
                                pfd = null
                            }

                            profile.connect(this@OnDemandService, "Connecting request by on demand ($address)")
                            break
                        }
                    }
                    catch (_: Exception)
                    {
                        continue
                    }
                }
            }
            catch (_: Exception) {}

            // Both descriptors are released on every exit path that got past checkIntArray.
            CertUtils.release(this.pairFd)
            CertUtils.release(this.controlFd)

            // Setting stopped here makes isStopRequested true, so the next A01 start creates a
            // fresh thread instead of signalling this finished one.
            lock.withLock { this.stopped = true }

            pfd?.let {
                try { it.close() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Only asks the worker to stop and does not wait for it. The worker closes its tun and
     * descriptors on its own thread.
     */
    private fun stopVpn()
    {
        if (this.receiverRegistered) {
            unregisterReceiver(this.connectivityReceiver)
            this.receiverRegistered = false
        }

        // Cleared early so that Controller.isRunning and isTunnelReady report false during
        // teardown.
        runningService = null

        this.vpnThread?.let {
            it.requestStop()
            this.vpnThread = null
            sendStatus("ODS.S02")
        }

        if (this.foreground) {
            // The true argument also removes the status notification.
            stopForeground(true)
            this.foreground = false
        }

        stopSelf()
    }

    /**
     * Only action A01 keeps the service running. Any other intent, including a null one after a
     * sticky restart, ends in stopVpn.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        Controller.createNotificationChannel(this)
        // startForeground runs before any branch is chosen, which the startForegroundService call
        // on API 26 and later requires.
        showStatusNotification()

        if (intent?.action == "A01")
        {
            // After a forced stop, an A01 start only drops the receiver and still returns
            // START_STICKY.
            if (stopRequested)
                stopConnectivityWatch()
            else
            {
                if (!this.receiverRegistered) {
                    val intentFilter = IntentFilter().also {
                        it.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    }
                    registerReceiver(this.connectivityReceiver, intentFilter)
                    this.receiverRegistered = true
                }

                if (this.statusNotifier == null)
                    this.statusNotifier = LocalBroadcastManager.getInstance(this)

                runningService = WeakReference(this)
                val stat: String

                val thread = this.vpnThread
                // A thread that has finished or was asked to stop is replaced, because it can no
                // longer be signalled back into service.
                if (thread == null || thread.isStopRequested()) {
                    this.vpnThread = VpnConnectionThread().also {
                        it.start()
                    }
                    stat = "ODS.S01"
                }
                else
                {
                    // Reusing the live thread makes it rebuild the tunnel, so route changes in
                    // ConfigStore take effect.
                    thread.requestReconnect()
                    stat = "ODS.S03"
                }

                sendStatus(stat)
            }

            return Service.START_STICKY
        }

        // stopRequested makes Controller.startIfNeeded refuse to restart until onNetworkChanged
        // clears it.
        if (intent?.action == "A02")
            stopRequested = true

        stopVpn()
        return Service.START_NOT_STICKY
    }

    override fun onDestroy()
    {
        stopVpn()
        super.onDestroy()
    }

    private val connectivityReceiver = object: BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action)
            {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return
                // Broadcasts for a network that is disconnecting or absent are ignored.
                val networkInfo = cm.getActiveNetworkInfo() ?: return
                if (!networkInfo.isConnected())
                    return

                val thread = this@OnDemandService.vpnThread
                if (thread == null || !thread.isAlive) {
                    // No tunnel is watching: the network change may start on-demand again.
                    Controller.onNetworkChanged(context)
                    return
                }

                // On Wi-Fi with an allowed SSID, a paused thread is resumed. On an excluded SSID,
                // an active thread is sent to reconnect, so openTunnel pauses it. On any other
                // network type, a paused thread is resumed.
                if (ConnectivityManager.TYPE_WIFI == networkInfo.type) {
                    if (this@OnDemandService.shouldConnectOnDemand()) {
                        if (!thread.isWaiting)
                            return
                    } else {
                        if (!thread.isWaiting)
                            thread.requestReconnect()
                        return
                    }
                } else {
                    if (!thread.isWaiting)
                        return
                }

                thread.resumeAll()
            }
        }
    }

    /**
     * Returns true when the exclusion list is empty, WifiManager is unavailable, or anything
     * throws. It returns false only when the current SSID is in the list.
     */
    private fun shouldConnectOnDemand(): Boolean
    {
        try
        {
            val ssids = AppUtils.getDisableConnectOnDemandSsidList(this)
            if (ssids.isEmpty())
                return true

            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return true

            val wifiInfo = wifiManager.connectionInfo
            // The raw SSID goes through WifiSsid before the comparison, and the list is matched
            // against that result.
            val ssidStr = WifiSsid(wifiInfo.ssid).ssid
            return !ssids.contains(ssidStr)
        }
        catch (_: Exception) {}

        return true
    }

    private fun showStatusNotification()
    {
        val builder = NotificationCompat.Builder(this, "OnDemandService.status")
        builder.setSmallIcon(R.drawable.ic_vpn_status)
        builder.setContentTitle(this.getString(R.string.app_name))
        builder.setContentText(this.getString(R.string.scs_01_connection_watch))
        builder.setOngoing(true)
        // A zero timestamp for setWhen keeps every refresh of this notification showing the same
        // time.
        builder.setWhen(0L)

        if (Build.VERSION.SDK_INT >= 16) {
            // Minimum priority applies only on API 16 through 25. On API 26 and later the
            // channel's IMPORTANCE_LOW governs instead.
            if (AppUtils.getPreferences(this).getBoolean("hide_connect_on_demand_icon", false)) {
                builder.setPriority(Notification.PRIORITY_MIN)
            }
        }

        val activityIntent = Intent(this, OnDemandStatusActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // FLAG_UPDATE_CURRENT with fixed request codes makes each refresh reuse the same two
        // PendingIntents.
        val activityPending = PendingIntent.getActivity(this,200000, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(activityPending)

        val serviceIntent = Intent(this, OnDemandService::class.java).apply {
            action = "A02"
        }
        // The action button sends A02 back to this service, which records the stop and shuts
        // everything down.
        val servicePending = PendingIntent.getService(this,200001, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(R.drawable.ic_close_white_24dp,
            this.getString(R.string.menu_item_disable_on_demand),
            servicePending
        )

        // The first call promotes the service to the foreground. Later calls only replace
        // notification 200.
        if (!this.foreground) {
            startForeground(200, builder.build())
            this.foreground = true
        }
        else
        {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            nm.notify(200, builder.build())
        }
    }

    /**
     * Access to these fields is not locked; they are only used from the service's callbacks and
     * the receiver.
     */
    private var foreground = false
    private var vpnThread: VpnConnectionThread? = null
    private var statusNotifier: LocalBroadcastManager? = null
    private var receiverRegistered = false

    // Builds an fe80:: link-local address from the given bytes or, by default, from the device's android_id
    private fun createIpv6Address(data: ByteArray?): Inet6Address
    {
        var tmp: ByteArray
        if (data == null || data.size < 6)
        {
            // These are fallback bytes. Bytes 3 to 5 are replaced from the first six hex digits of
            // android_id, so "a1b2c3…" gives 0xa1, 0xb2, 0xc3. A null, short or non-hex id throws
            // and leaves the fallbacks, possibly partly replaced.
            tmp = byteArrayOf(0, 22, 62, 10, 20, 30)
            try {
                val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)!!
                tmp[3] = androidId.substring(0, 2).toInt(16).toByte()
                tmp[4] = androidId.substring(2, 4).toInt(16).toByte()
                tmp[5] = androidId.substring(4, 6).toInt(16).toByte()
            } catch (_: Exception) {}
        }
        else
            tmp = data

        // The resulting address is fe80::t0t1:t2ff:fet3:t4t5, with ff:fe inserted between the two
        // three-byte halves and bytes 2 to 7 left zero.
        val ipv6 = ByteArray(16)
        ipv6[0] = 0xFE.toByte()
        ipv6[1] = 0x80.toByte()
        ipv6[8] = tmp[0]
        ipv6[9] = tmp[1]
        ipv6[10] = tmp[2]
        ipv6[11] = 0xFF.toByte()
        ipv6[12] = 0xFE.toByte()
        ipv6[13] = tmp[3]
        ipv6[14] = tmp[4]
        ipv6[15] = tmp[5]

        return (InetAddress.getByAddress(ipv6) as? Inet6Address)!!
    }

    /**
     * If statusNotifier is still null before the first A01 start, the NPE is caught and the status
     * is dropped.
     */
    private fun sendStatus(stat: String)
    {
        try
        {
            this.statusNotifier!!.sendBroadcast(Intent(stat))
        }
        catch ( _: Exception ) {}
    }

    /**
     * Unlike stopVpn, this keeps the worker thread and the foreground notification.
     */
    private fun stopConnectivityWatch()
    {
        if (this.receiverRegistered) {
            unregisterReceiver(this.connectivityReceiver)
            this.receiverRegistered = false
        }
    }

    companion object Controller
    {
        // A weak reference, so Controller never keeps a destroyed service alive. It is set on A01
        // and cleared by stopVpn.
        var runningService: WeakReference<OnDemandService>? = null
        var stopRequested = false

        fun createNotificationChannel(context: Context)
        {
            if (Build.VERSION.SDK_INT >= 26)
            {
                val channel = NotificationChannel(
                    "OnDemandService.status",
                    context.getString(R.string.scs_01_connection_watch),
                    NotificationManager.IMPORTANCE_LOW
                )
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    ?: return
                nm.createNotificationChannel(channel)
            }
        }

        // True while the service holds a worker, even if that worker has already stopped.
        val isRunning: Boolean get() =
            runningService?.get()?.vpnThread != null

        // True only while the worker is paused on an excluded SSID.
        val isTunnelReady: Boolean get() =
            runningService?.get()?.vpnThread?.isWaiting == true

        fun onNetworkChanged(context: Context)
        {
            stopRequested = false
            startIfNeeded(context)
        }

        // Starts the service only when on-demand is enabled, no stop was forced, the client VPN is
        // not running and profiles exist. If any of these checks fails, it stops the running
        // instance instead.
        fun startIfNeeded(context: Context)
        {
            if (!AppUtils.isDisableConnectOnDemand(context)) {
                if (!stopRequested) {
                    if (!VpnClientService.isRunning()) {
                        if (ConfigStore.getProfiles().isNotEmpty()) {
                            // A non-null result from prepare means the user has not yet consented.
                            // The prepare activity is launched with extra P03, and no service
                            // start is made here.
                            if (VpnService.prepare(context) != null) {
                                val intent = Intent(context, PrepareVpnServiceActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    putExtra("P03", true)
                                }
                                context.startActivity(intent)
                            } else {
                                val intent = Intent(context, OnDemandService::class.java).apply {
                                    action = "A01"
                                }
                                if (Build.VERSION.SDK_INT >= 26)
                                    context.startForegroundService(intent)
                                else
                                    context.startService(intent)
                            }
                            return
                        }
                    }
                }
            }

            stopService()
        }

        fun stopService()
        {
            // This is a no-op when no service is registered or it has already been collected.
            runningService?.get()?.stopVpn()
        }

        fun forceStop()
        {
            // startIfNeeded refuses to start until onNetworkChanged or a start by the user (tile,
            // status screen) clears this flag.
            stopRequested = true
            stopService()
        }
    }
}
