/*
 * Callback that LicenseManager invokes after the licensed VM count changes.
 */
package com.torrenex.license;

public interface LicenseListener {

	void onLicenseChange();

}
