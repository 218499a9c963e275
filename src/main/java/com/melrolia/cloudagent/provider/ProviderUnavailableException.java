package com.melrolia.cloudagent.provider;

/**
 * Thrown when a provider-related operation was not completed due to the unavailability
 * of the provider.
 */
public class ProviderUnavailableException extends RuntimeException {
    /**
     * Fixed serial version so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;
}
