package unnamed;

import com.google.crypto.tink.mac.MacConfig;

import java.security.GeneralSecurityException;

public final class CryptoProviderInstaller {
    static {
        try {
            registerProviders();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Registers both providers (the HMAC and AES-CMAC key managers) and then the primitive (the
     * MAC wrapper), through Tink's MAC config. Can also be called directly.
     */
    public static void registerProviders() throws GeneralSecurityException {
        MacConfig.register();
    }
}
