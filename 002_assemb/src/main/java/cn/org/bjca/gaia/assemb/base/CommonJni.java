/*
 * Carries out the GaiaProvider operations through SCFJniHost, on one device handle that the
 * constructor opens and the object keeps for its whole life. Each operation turns the policy name
 * into the host's integer codes, builds a short-lived hash, asymmetric or symmetric object on that
 * device, runs one call and then destroys the object in a finally block. The check overloads turn
 * zero handles and null results from the host into a PkiException carrying the operation's code.
 * Policy and key checks reuse JeProvider's static helpers, so both providers accept the same
 * names.
 */
package cn.org.bjca.gaia.assemb.base;

import cn.org.bjca.gaia.assemb.constant.AlgConstant;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.param.GenKeyParam;
import cn.org.bjca.gaia.assemb.param.IVParam;
import cn.org.bjca.gaia.assemb.param.SM3Param;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The provider that does every operation through the native SCF library (SCFJniHost): the C
 * software module or a crypto card. Keys whose type ends in ID, and symmetric keys without bytes,
 * are used by their index in the device.
 */
public class CommonJni implements GaiaProvider {

	/**
	 * Passed to openDevice. The other int constants below are the host's codes for the hash,
	 * asymmetric, symmetric, padding and mode choices, and they are used only as arguments to host
	 * calls.
	 */
	private static final int DEVICE_KEYSTORE = 1;

	private static final int HASH_SHA1 = 2;

	private static final int HASH_SHA256 = 4;

	private static final int HASH_SM3 = 11;

	private static final int ALG_RSA = 0x00010000;

	private static final int ALG_SM2 = 0x00022900;

	private static final int SYM_SM4 = 0x00000400;

	private static final int SYM_DESEDE = 0x00000300;

	private static final int PADDING_PKCS5 = 1;

	private static final int PADDING_NONE = 5;

	private static final int MODE_CBC = 1;

	private static final int MODE_ECB = 5;

	/**
	 * Used only in error messages, so a failure names the provider it came from.
	 */
	private final String providerName;

	private final SCFJniHost host;

	/**
	 * Nonzero once construction succeeds. Every host call below runs on this handle, and no method
	 * here closes it.
	 */
	private final long hDevice;

	/**
	 * Throws 11000004 when the native library cannot be loaded (getInstance returns null) or the
	 * device cannot be opened (a zero handle), so a constructed object always holds a nonzero
	 * device handle.
	 */
	public CommonJni(String providerName) throws PkiException {
		this.providerName = providerName;
		host = SCFJniHost.getInstance();
		if (host == null) {
			throw new PkiException("11000004", "加载SCF本地库失败 " + providerName);
		}
		hDevice = host.openDevice(DEVICE_KEYSTORE);
		if (hDevice == 0) {
			throw new PkiException("11000004", "打开密码设备失败 " + providerName);
		}
	}

	/**
	 * Treats a zero handle from the host as failure and otherwise returns it unchanged, so host
	 * calls can be wrapped inline.
	 */
	private long check(long handle, String code) throws PkiException {
		if (handle == 0) {
			throw new PkiException(code, "密码设备操作失败 " + providerName);
		}
		return handle;
	}

	/**
	 * Does the same as the handle overload for byte results: null from the host means the
	 * operation failed.
	 */
	private byte[] check(byte[] result, String code) throws PkiException {
		if (result == null) {
			throw new PkiException(code, "密码设备操作失败 " + providerName);
		}
		return result;
	}

	/**
	 * Anything other than SHA1, SHA256 or SM3 throws through JeProvider.unsupported with the
	 * caller's code.
	 */
	private static int hashAlgorithm(String hashAlg, String code) throws PkiException {
		switch (hashAlg) {
		case "SHA1":
			return HASH_SHA1;
		case "SHA256":
			return HASH_SHA256;
		case "SM3":
			return HASH_SM3;
		default:
			throw JeProvider.unsupported(code, hashAlg);
		}
	}

	public byte[] hash(AlgPolicy policy, byte[] data) throws PkiException {
		int algorithm = hashAlgorithm(policy.getPolicyType(), "11001001");
		byte[] publicKey = null;
		// An SM3Param makes the SM2 public key go to the hash object. It is allowed only with SM3,
		// so SHA256 with an SM3Param throws 11001001.
		if (policy.getParam() instanceof SM3Param) {
			if (algorithm != HASH_SM3) {
				throw JeProvider.unsupported("11001001", policy.getPolicyType() + " with SM3Param");
			}
			publicKey = ((SM3Param) policy.getParam()).getSm2PublicKey();
		}
		// The hash object is created before the try, so a failed creation leaves nothing to
		// destroy. Once it exists, it is destroyed even when hashing fails.
		long hHash = check(host.createHashObject(hDevice, algorithm, publicKey, null), "11001001");
		try {
			return check(host.hash(hHash, data), "11001001");
		} finally {
			host.destroyHashObject(hHash);
		}
	}

	/**
	 * An asymmetric object for an SM2 or RSA key of the kind asked for (Private or Public), from
	 * its bytes or, for the *ID key types, from its index in the device.
	 */
	private long asymObject(BjcaKey key, boolean sm2, boolean isPrivate, String code) throws PkiException {
		// Example: sm2 true and isPrivate true give SM2_Private. A key of type SM2_PrivateID is
		// then opened by its index, and a key of type SM2_Private by its bytes. Any other type, or
		// SM2_Private without bytes, throws 11011002.
		String type = (sm2 ? "SM2_" : "RSA_") + (isPrivate ? "Private" : "Public");
		if (key.getKeyType().equals(type + "ID")) {
			return check(host.createAsymObjectFromKeyIndex(hDevice, key.getKeyID(), sm2 ? ALG_SM2 : ALG_RSA), code);
		}
		if (!key.getKeyType().equals(type) || key.getKey() == null) {
			throw new PkiException("11011002", "密钥类型不匹配 需要" + type + " 实际" + key.getKeyType());
		}
		return check(isPrivate ? host.createAsymObjectFromPriKey(hDevice, key.getKey())
				: host.createAsymObjectFromPubKey(hDevice, key.getKey()), code);
	}

	public byte[] signHashedData(AlgPolicy policy, byte[] hash, BjcaKey privateKey) throws PkiException {
		String code = "11002001";
		// isSm2 throws 11000003 for an unknown name. convertSignAlgToHashAlg turns SM3WithSM2 into
		// SM3, which hashAlgorithm maps to HASH_SM3.
		boolean sm2 = AlgConstant.isSm2(policy.getPolicyType());
		int hashAlg = hashAlgorithm(AlgConstant.convertSignAlgToHashAlg(policy.getPolicyType()), code);
		long hAsym = asymObject(privateKey, sm2, true, code);
		try {
			return check(host.asymObjectSignHash(hAsym, hashAlg, hash), code);
		} finally {
			host.destroyAsymObject(hAsym);
		}
	}

	public boolean verifySignHashedData(AlgPolicy policy, byte[] hash, byte[] signature, BjcaKey publicKey)
			throws PkiException {
		String code = "11003001";
		boolean sm2 = AlgConstant.isSm2(policy.getPolicyType());
		int hashAlg = hashAlgorithm(AlgConstant.convertSignAlgToHashAlg(policy.getPolicyType()), code);
		long hAsym = asymObject(publicKey, sm2, false, code);
		try {
			// The host's boolean is returned as it is, so a mismatched signature gives false
			// rather than an exception.
			return host.asymObjectVerifySignedHash(hAsym, hashAlg, hash, signature);
		} finally {
			host.destroyAsymObject(hAsym);
		}
	}

	public BjcaKey genSymmKey(AlgPolicy policy, int keyLen) throws PkiException {
		String type = JeProvider.checkSymmKeyLength(policy, keyLen);
		Object param = policy.getParam();
		// With an in-card GenKeyParam, the key is made at the given index and returned without
		// bytes, so later calls reach it by index. Otherwise the key is keyLen/8 random bytes from
		// the device, for example 16 bytes for a 128-bit SM4 key.
		if (param instanceof GenKeyParam && ((GenKeyParam) param).isInCard()) {
			int index = ((GenKeyParam) param).getKeyIndex();
			if (!host.generateSymKeyInDevice(hDevice, index, keyLen)) {
				throw new PkiException("11004001", "设备内生成对称密钥失败 index=" + index);
			}
			return new BjcaKey(type, index);
		}
		return new BjcaKey(type, check(host.generateRandom(hDevice, keyLen / 8), "11004001"));
	}

	/**
	 * A symmetric object for the policy, from the key's bytes or, without them, its index.
	 */
	private long symObject(AlgPolicy policy, BjcaKey key, String code) throws PkiException {
		String[] parts = JeProvider.symmPolicy(policy, key);
		// Example: SM4/CBC/PKCS5Padding gives SYM_SM4, PADDING_PKCS5 and MODE_CBC with the
		// IVParam's IV. symmPolicy has already rejected CBC without an IVParam, so the cast holds;
		// ECB passes a null IV.
		int algorithm = parts[0].equals(BjcaKey.SM4_KEY) ? SYM_SM4 : SYM_DESEDE;
		int padding = parts[2].equals("NoPadding") ? PADDING_NONE : PADDING_PKCS5;
		int mode = parts[1].equals("CBC") ? MODE_CBC : MODE_ECB;
		byte[] iv = mode == MODE_CBC ? ((IVParam) policy.getParam()).getIv() : null;
		// A key without bytes, such as one made in a card by genSymmKey, is opened by its index.
		if (key.getKey() == null) {
			return check(host.createSymObjectFromKeyIndex(hDevice, algorithm, padding, mode, key.getKeyID(), iv), code);
		}
		return check(host.createSymObjectFromKey(hDevice, algorithm, padding, mode, key.getKey(), iv), code);
	}

	public byte[] encrypt(AlgPolicy policy, BjcaKey key, byte[] data) throws PkiException {
		return crypt(policy, key, data, true);
	}

	public byte[] decrypt(AlgPolicy policy, BjcaKey key, byte[] data) throws PkiException {
		return crypt(policy, key, data, false);
	}

	private byte[] crypt(AlgPolicy policy, BjcaKey key, byte[] data, boolean encrypt) throws PkiException {
		String code = encrypt ? "11005001" : "11006001";
		String type = policy.getPolicyType();
		// Asymmetric policies encrypt with the public key and decrypt with the private key, which
		// is why isPrivate is !encrypt. Every other name is parsed as a symmetric policy.
		if (type.equals("SM2") || type.equals("RSA/ECB/PKCS1PADDING")) {
			long hAsym = asymObject(key, type.equals("SM2"), !encrypt, code);
			try {
				return check(encrypt ? host.publicKeyEncrypt(hAsym, data) : host.privateKeyDecrypt(hAsym, data), code);
			} finally {
				host.destroyAsymObject(hAsym);
			}
		}
		long hSym = symObject(policy, key, code);
		try {
			return check(encrypt ? host.symEncrypt(hSym, data) : host.symDecrypt(hSym, data), code);
		} finally {
			host.destroySymObject(hSym);
		}
	}

	public boolean encrypt(AlgPolicy policy, BjcaKey key, InputStream in, OutputStream out, int bufSize)
			throws PkiException {
		String code = "11005001";
		long hSym = symObject(policy, key, code);
		try {
			byte[] buf = new byte[bufSize];
			int read;
			while ((read = in.read(buf)) != -1) {
				// Only the bytes actually read are passed on, because the last read may fill only
				// part of buf. Each update's output is written at once.
				out.write(check(host.symEncryptUpdate(hSym, Arrays.copyOf(buf, read)), code));
			}
			// The final call returns what the device still holds, including any padding, so it
			// must come after all the updates.
			out.write(check(host.symEncryptFinal(hSym), code));
			out.flush();
			return true;
		} catch (java.io.IOException e) {
			throw new PkiException(code, "加密失败", e);
		} finally {
			host.destroySymObject(hSym);
		}
	}
}
