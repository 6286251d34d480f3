/*
 * Immutable action object carrying one qrcode string, fixed at construction.
 */
package com.pelravex.core.action;

public class AddWebClient {
    public final String qrcode;

    public AddWebClient(String qrcode) {
        this.qrcode = qrcode;
    }
}
