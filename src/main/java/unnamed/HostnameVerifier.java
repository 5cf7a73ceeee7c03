/*
 * Checks a certificate's names against overrideHostname when it is set, otherwise against the
 * connecting host. When that check fails, the certificate is still accepted if it matches any name
 * added through addTrustedNames.
 */
package unnamed;

import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

public final class HostnameVerifier extends AbstractVerifier {
    public String overrideHostname = null;
    private ArrayList<String> trustedNames = new ArrayList<String>();

    public final void addTrustedNames(String[] names) {
        for (int i = 0; i < names.length; i++)
            trustedNames.add(names[i]);
    }

	@Override
    public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		try {
            verify(overrideHostname != null ? overrideHostname : host, cns, subjectAlts, false);
		} catch (SSLException e) {
            // Each trusted name is tried in turn. The first exception is rethrown only when all of
            // them fail, which includes an empty list, where 0 failures equals size 0.
            int failures = 0;
            for (int i = 0; i < trustedNames.size(); i++) {
                try {
                    verify(trustedNames.get(i), cns, subjectAlts, false);
                } catch (SSLException ex) {
                    ++failures;
                }
            }
            if (failures == trustedNames.size()) {
                throw e;
            } else {
                return;
            }
		}
	}

	@Override
    public final String toString() {
		return "CUSTOM";
	}
}
