package com.obtenex.core.constants;

/**
 * Whether an account is stored on this device.
 */
public enum UserAuthStatus {
    AUTHORIZED,
    NOT_AUTHORIZED
}
