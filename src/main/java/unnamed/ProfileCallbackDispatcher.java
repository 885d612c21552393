/*
 * Stores a certificate on a VpnProfile, with the setter chosen by a fixed kind code. Kinds 0 and 2
 * call setCertificate, 1 and 3 call setClientCertificate, and 4 calls setCaCertificate. The shared
 * ACTION_ constants provide one dispatcher per kind.
 */
package unnamed;

import it.valrevan.certutils.CertUtils;

public final class ProfileCallbackDispatcher<T> implements Action2 {
	public final int kind;

	public ProfileCallbackDispatcher(int kind) {
		this.kind = kind;
	}

	public static final ProfileCallbackDispatcher ACTION_0 = new ProfileCallbackDispatcher(0);
	public static final ProfileCallbackDispatcher ACTION_1 = new ProfileCallbackDispatcher(1);
	public static final ProfileCallbackDispatcher ACTION_2 = new ProfileCallbackDispatcher(2);
	public static final ProfileCallbackDispatcher ACTION_3 = new ProfileCallbackDispatcher(3);
	public static final ProfileCallbackDispatcher ACTION_4 = new ProfileCallbackDispatcher(4);

	@Override
	public final void accept(Object target, Object value) {
		int kind = this.kind;
		if (kind != 0) {
			if (kind != 1) {
				if (kind != 2) {
					if (kind != 3) {
						if (kind != 4) {
							// Any kind outside 0 to 4 throws a NullPointerException here.
							throw null;
						}

						CertUtils.CertificateData certificate = (CertUtils.CertificateData) value;
						VpnProfile profile1 = target instanceof VpnProfile ?
								(VpnProfile) target : null;
						if (profile1 != null) {
							profile1.setCaCertificate(certificate);
						}

					} else {
						CertUtils.CertificateData certificate = (CertUtils.CertificateData) value;
						VpnProfile profile2 = target instanceof VpnProfile ?
								(VpnProfile) target : null;

						if (profile2 != null) {
							profile2.setClientCertificate(certificate);
						}

					}
				} else {
					CertUtils.CertificateData certificate = (CertUtils.CertificateData) value;
					VpnProfile profile3 = target instanceof VpnProfile ?
							(VpnProfile) target : null;
					if (profile3 != null) {
						profile3.setCertificate(certificate);
					}

				}
			} else {
				CertUtils.CertificateData certificate = (CertUtils.CertificateData) value;
				VpnProfile profile4 = target instanceof VpnProfile ?
						(VpnProfile) target : null;
				if (profile4 != null) {
					profile4.setClientCertificate(certificate);
				}

			}
		} else {
			CertUtils.CertificateData certificate = (CertUtils.CertificateData) value;
			VpnProfile profile5 = target instanceof VpnProfile ?
					(VpnProfile) target : null;
			if (profile5 != null) {
				profile5.setCertificate(certificate);
			}

		}
	}
}
