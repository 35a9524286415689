/*
 * Checks that a purchase's original JSON was signed with the RSA key given as the license key.
 * Every failure turns into false, so callers only branch on the result.
 */
package util;

import android.util.Base64;

import com.android.billingclient.api.Purchase;

import logging.Logger;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the store's public key (base64, X.509).
 */
public final class PurchaseVerifier {
    private static final Logger logger = Logger.getLogger("PurchaseVerifier");

    private PurchaseVerifier() {
    }

    /** False on an empty key, a wrong signature or any error. */
    public static boolean verify(Purchase purchase, String licenseKey) {
        if (Helpers.isEmpty(licenseKey)) {
            logger.warn("verify: no license key");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The signature covers the exact bytes of the JSON as received, so it is checked
            // against getOriginalJson rather than any re-encoded form.
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            // A signature that is not valid base64, or is empty, either throws or fails to verify,
            // and both cases give false.
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            logger.error("verify", e);
            return false;
        }
    }
}
