package com.common.service.license;

/**
 * Marks the service that holds the licence keys.
 */
public interface LicenseInterface {
}
