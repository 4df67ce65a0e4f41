/*
 * Opens ukey devices by name and PIN through UKeyInfo, signs with them, and checks the exact
 * SQLException messages for each failure.
 */
package com.velvano.protocol.jni;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The build sets YAS_UKEY_DEVICES=ukeyA,ukeyB,ukeyB and YAS_UKEY_PIN=123456. */
class UKeyInfoTest {

    private static void fails(String message, Executable call) {
        assertEquals(message, assertThrows(SQLException.class, call).getMessage());
    }

    @Test
    void findsVerifiesSignsAndClosesOnce() throws SQLException {
        UKeyInfo key = new UKeyInfo("ukeyA", "123456");
        // A signature is 32 bytes. Empty input fails to sign.
        assertEquals(32, key.sign(new byte[] {1, 2, 3}).length);
        fails("ukey sign error", () -> key.sign(new byte[0]));
        key.close();
        // A second close does nothing, and a sign after close fails.
        key.close();
        fails("ukey has closed", () -> key.sign(new byte[] {1}));

        fails("ukey VerifyPIN failed,ukeyName:ukeyA", () -> new UKeyInfo("ukeyA", "654321"));
        fails("UKEY_NO_DEVICE", () -> new UKeyInfo("ukeyC", "123456"));
        // ukeyB is listed twice, so the name matches more than one device and is refused.
        fails("UKEY_TOO_MANY_DEVICES", () -> new UKeyInfo("ukeyB", "123456"));
    }
}
