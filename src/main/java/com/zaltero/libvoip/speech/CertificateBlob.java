package com.zaltero.libvoip.speech;

/**
 * The DER bytes of a certificate.
 */
public class CertificateBlob {

    private final byte[] data;

    public CertificateBlob(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
