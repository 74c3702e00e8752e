/*
 * Verifies a detached SHA256withRSA signature over a string with a public key built into the
 * class. Every failure ends as false rather than an exception, including a key or signature that
 * does not decode.
 */
package io.rollout.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks a configuration's SHA256withRSA signature against the configuration service's public key.
 */
public class SignatureVerifier {
    /**
     * Base64 of an X.509 SubjectPublicKeyInfo structure, the form X509EncodedKeySpec expects.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq32V5oVmE7KZbwYU6MLBbG6hMzZj3TdNf/tJYxYIAcRMfIt3t7zUi1u9" +
            "Biu6Goaeywvpr/m4hC5C0CqymxRLT27iuFuVaJ2SXF7dK1RS9n7GPYrX5oBofZNYBfzdlKJL4N1LPqJWmWcaJF4sLrVTCx6LiLFb" +
            "/7ebsgSodMlzqT6N7t8B2ZTD8vvdruObFq35P2R0mMGqnwZ+XCmXUwcWkj4nWjT6JlOvdiDGnqFSHC218gKhQsMhCrd9f9X5Kabh" +
            "kdjMiRCPsVZAq46HERBLjpYfXVsMMd8b75tccLPgZ6l53JEfqbXdv4nYlh+jbbsiI1WU8KE1NugldFRBr5ZtrQIDAQAB";

    /**
     * @return whether signature, Base64, signs the UTF-8 bytes of data
     */
    public boolean verify(String data, String signature) {
        try {
            // A new Signature and key are made on each call, so calls share no mutable state.
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
