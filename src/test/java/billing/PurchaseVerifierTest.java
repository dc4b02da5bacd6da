/*
 * Signs purchase data with a freshly generated RSA key and checks that PurchaseVerifier accepts
 * only the matching data and signature under that key's public half. Altered data, a wrong
 * signature, an empty signature or a malformed key all give false instead of an exception.
 */
package billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import za.co.callevik.mxgalaxywars.AppTestBase;

public class PurchaseVerifierTest extends AppTestBase {

    @Test
    public void onlyDataSignedWithTheKeysPartnerPasses() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key is passed in X.509 form as single-line Base64, the form verifyPurchase
        // parses.
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"gc.1000\",\"purchaseToken\":\"pt-1\"}";
        // The data is signed as SHA1withRSA over its UTF-8 bytes; verification passes only if
        // PurchaseVerifier checks with the same algorithm and encoding.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(PurchaseVerifier.verifyPurchase(publicKey, data, signature));
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, data.replace("1000", "9000"), signature));
        // A signature that is valid Base64 but not one over this data fails, as does an empty
        // signature.
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, data, "bm90IGEgc2lnbmF0dXJl"));
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, data, ""));
        // A key string that cannot be parsed gives false, not an exception.
        assertFalse(PurchaseVerifier.verifyPurchase("not a key", data, signature));
    }
}
