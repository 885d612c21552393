/*
 * Finishes one pending check of VpnService2. If the check is still in the service's pendingChecks,
 * the task cancels the check's timeout callback and runs the native CertUtils check with the
 * request code, the check's level and the cert and key paths. It then sends a code-dependent reply
 * or error to the check's listener and calls completeCheck. If the check has already left that
 * list, the task does nothing.
 */
package unnamed;

import it.valrevan.certutils.CertUtils;

public final class CertCheckTask implements Runnable {
    public final VpnService2.PendingCheck host;
    public final int code;
    public final String certPath;
    public final String keyPath;

    @Override
    public final void run() {
        VpnService2.PendingCheck host = this.host;
        if (host.service.pendingChecks.contains(host.check)) {
            host.service.handler.removeCallbacks(host.timeoutTask);
            CheckSession state = host.check;
            int code = this.code;
            String certPath = this.certPath;
            String keyPath = this.keyPath;
            NativeContext target = state.target;
            int level = state.level;
            // A native result of 0 counts as success. Any other value sends onFailure(5589),
            // whatever the code.
            int result = CertUtils.runNativeCheck(target.handle, code, level, certPath, keyPath);
            boolean valid = result == 0;
            if (valid) {
                // the reply depends on the request code
                switch (code) {
                    // Codes with no case here get onFailure(5589) even after a successful check.
                    case 0:
                    case 2:
                        state.sendResult(60880);
                        break;
                    case 1:
                        state.sendResult(5589);
                        break;
                    case 3:
                        state.listener.onError(3);
                        break;
                    case 4:
                    case 5:
                    case 257:
                        state.sendResult(9447);
                        break;
                    case 258:
                        state.listener.onError(1);
                        break;
                    case 259:
                        state.listener.onError(2);
                        break;
                    default:
                        state.listener.onFailure(5589);
                        break;
                }
            } else {
                state.listener.onFailure(5589);
            }
            // Runs on every branch, as long as the check was still pending.
            host.service.completeCheck(host.check);
        }
    }

    public CertCheckTask(VpnService2.PendingCheck host, int code, String certPath, String keyPath) {
        this.host = host;
        this.code = code;
        this.certPath = certPath;
        this.keyPath = keyPath;
    }
}
