/*
 * Names of the servlet init parameters that RSdocServlet reads for its API URL, cache directory,
 * HTTP timeout, TLS stores and provider refresh period.
 */
package com.hp.util.rsdoc.ui;

public interface RSdocConstants {
    String RSDOC_API_URL    = "RsdocApiUrl";
    String CACHE        = "CacheDir";
    String HTTP_TIMEOUT     = "HttpTimeout";
    String HTTP_2WAY        = "ClientAuth";
    String KEYSTORE         = "Keystore";
    String KEYSTORE_PASS    = "KeystorePass";
    String TRUSTSTORE       = "Truststore";
    String TRUSTSTORE_PASS  = "TruststorePass";
    String PROVIDER_REFRESH = "ProviderRefresh";
}
