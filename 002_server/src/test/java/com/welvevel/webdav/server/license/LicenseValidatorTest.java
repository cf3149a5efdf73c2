/*
 * Checks that checkLicense rejects a licence naming another product, and one naming the expected
 * product whose signature does not verify. Each case throws ServerException with its own message.
 */
package com.welvevel.webdav.server.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welvevel.webdav.server.exceptions.ServerException;

import org.junit.jupiter.api.Test;

class LicenseValidatorTest {

    /**
     * Builds minimal licence XML with the given product, an empty expiration date and a fixed
     * signature.
     */
    private static String license(String product) {
        return "<License><Data><Product>" + product + "</Product><ExpirationDate></ExpirationDate></Data>"
                + "<Signature>AAAA</Signature></License>";
    }

    @Test
    void rejectsLicenceForAnotherProduct() {
        ServerException e = assertThrows(ServerException.class, () -> LicenseValidator.checkLicense(license("Another Product v1")));
        assertEquals("Incorrect product license.", e.getMessage());
    }

    @Test
    void rejectsLicenceWhoseSignatureDoesNotVerify() {
        ServerException e = assertThrows(ServerException.class, () -> LicenseValidator.checkLicense(license("IT Hit WebDAV Server Java v1")));
        assertEquals("Invalid license signature.", e.getMessage());
    }
}
