/*
 * Verifies a purchase signature on the device with the platform's RSA and SHA1withRSA providers.
 * The result is a plain boolean, and no exception escapes.
 */
package billing;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Google Play's RSA signature of a purchase's data against the app's public key.
 */
public class PurchaseVerifier {

    private static final String TAG = "PurchaseVerifier";

    /**
     * base64PublicKey is the X.509 key in Base64; the signature is Base64 SHA1withRSA. Any missing
     * part or failure gives false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null and empty inputs are refused before any decoding, so they never reach the crypto
        // calls.
        if (base64PublicKey == null || signedData == null || signature == null
                || base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed text is hashed as its UTF-8 bytes, so it must be passed exactly as
            // received; reformatting the JSON would make a valid signature fail.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature check failed", e);
            return false;
        }
    }
}
