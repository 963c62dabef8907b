package org.fenberex.dialmyapp.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilTest {
    @Test
    public void tokenDecodesWithItsKeyOnly() {
        String token = EncryptionUtil.getToken("+525512345678", "cl.movistar.android");
        // Two tokens made for the same number differ, so tokens cannot be compared with each
        // other. Only their decoded text can be compared.
        assertNotEquals(token, EncryptionUtil.getToken("+525512345678", "cl.movistar.android"));
        assertEquals(EncryptionUtil.getDate("America/Mexico_City") + "%+525512345678", EncryptionUtil.decode(token, "cl.movistar.android"));
        // A key that does not match decodes to an empty string, and an empty number gives no
        // token.
        assertEquals("", EncryptionUtil.decode(token, "other.app"));
        assertEquals("", EncryptionUtil.getToken("", "cl.movistar.android"));
    }
}
