package org.fenberex.dialmyapp.encryption;

/**
 * The java.util.Base64 encoder shape over android.util.Base64, for API levels below 26.
 */
public class Base64 {

    public static Encoder getEncoder() {
        return new Encoder();
    }

    public static class Encoder {
        public String encodeToString(byte[] src) {
            // NO_WRAP matches java.util.Base64's basic encoder: no line breaks.
            return android.util.Base64.encodeToString(src, android.util.Base64.NO_WRAP);
        }
    }
}
