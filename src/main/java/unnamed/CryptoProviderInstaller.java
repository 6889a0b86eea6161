package unnamed;

import java.security.GeneralSecurityException;

public final class CryptoProviderInstaller {
    static {
        new DefaultCryptoProvider();
        int configNameField = ConfigMessage.CONFIG_NAME_FIELD_NUMBER;
        try {
            if (false) {
                throw (GeneralSecurityException) null;
            }
            registerProviders();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Registers both providers and then the primitive. Can also be called directly.
     */
    public static void registerProviders() {
        ProviderRegistry.register(new DefaultCryptoProvider(), true);
        ProviderRegistry.register(new AdditionalCryptoProvider(), true);
        ProviderRegistry.registerPrimitive(new CryptoPrimitive());
    }
}
