package codec;

import android.util.Base64;

/**
 * Base64 text of a byte string, on the platform's android.util.Base64 (one line, no wrapping).
 */
public class ByteStringEncoder {

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
