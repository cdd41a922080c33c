/*
 * Keeps a process-wide table of cryptographic providers keyed by name and hands them out.
 * getInstance(ProviderEnum) is the usual entry point: it creates the singleton if needed,
 * registers the provider through initProvider, then fetches it through openProvider. initProvider
 * must run for a name before openProvider can return it, and because the table is static,
 * registrations are shared by every caller.
 */
package cn.org.bjca.gaia.assemb.security;

import cn.org.bjca.gaia.assemb.base.CommonJni;
import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.base.JeProvider;
import cn.org.bjca.gaia.assemb.enums.ProviderEnum;
import cn.org.bjca.gaia.assemb.exception.PkiException;

import java.util.concurrent.ConcurrentHashMap;

public class Gaia {
    public static final String BJCA_JE_PROVIDER = "BJCAJE";

    public static final String BJCA_SO_PROVIDER = "BJCASO";

    public static final String SANSEC_CARD_PROVIDER = "SANSEC_CARD";

    public static final String FISHMAN_CARD_PROVIDER = "FISHMAN_CARD";

    public static final String BJCA_CARD_PROVIDER = "BJCA_CARD";

    private static volatile Gaia gaia = null;

    /**
     * Filled only by initProvider; the shown code removes no entries.
     */
    private static ConcurrentHashMap<String, GaiaProvider> providerTable = new ConcurrentHashMap<>();

    private Gaia() {
    }

    public static Gaia getInstance() {
        if (gaia == null) {
            synchronized (Gaia.class) {
                if (gaia == null) {
                    gaia = new Gaia();
                }
            }
        }
        return gaia;
    }

	/**
	 * Synchronized on the class, so concurrent calls are serialized even for different providers.
	 */
	public synchronized static GaiaProvider getInstance(ProviderEnum providerEnum) throws PkiException {
		if (gaia == null) {
			gaia = new Gaia();
		}
		if (gaia.initProvider(providerEnum.getName())) {
			return gaia.openProvider(providerEnum.getName());
		}
		throw new PkiException("11000001" ,"初始化加密设备失败 " + providerEnum.getName());
	}

	public boolean initProvider(String providerName) throws PkiException {
		try {
			// A name already in the table returns true at once, so each provider is built once and
			// later calls reuse it.
			if (providerTable.containsKey(providerName)) {
				return true;
			}
			if (BJCA_JE_PROVIDER.equals(providerName)) {
				JeProvider jeProvider = JeProvider.getInstance();
				providerTable.put(providerName, jeProvider);
				return true;
			}
			if (BJCA_SO_PROVIDER.equals(providerName)
					||SANSEC_CARD_PROVIDER.equals(providerName)
					||FISHMAN_CARD_PROVIDER.equals(providerName)
					||BJCA_CARD_PROVIDER.equals(providerName)) {
				CommonJni commonJni = new CommonJni(providerName);
				providerTable.put(providerName, commonJni);
				return true;
			}
			// This exception is caught by the catch below and rethrown with the same code and the
			// provider name.
			throw new PkiException("11000001" ,"初始化加密设备失败 " + "不支持的Provider类型 " + providerName);
		} catch (Exception e) {
			throw new PkiException("11000001" ,"初始化加密设备失败 " + providerName,e);
		}

	}



	public GaiaProvider openProvider(String providerName) throws PkiException {
		// Fails with 11000002 when initProvider has not registered the name.
		GaiaProvider gaiaProvider = providerTable.get(providerName);
		if (gaiaProvider == null)
			throw new PkiException("11000002" ,"密码设备未进行初始化 " + providerName);
		return gaiaProvider;
	}

}
