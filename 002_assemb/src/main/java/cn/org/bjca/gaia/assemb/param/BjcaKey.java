/*
 * Carries one key for the cryptographic layer: a type tag taken from the string constants below,
 * plus the raw key bytes, a numeric ID of a key held elsewhere, or both. The constants only label
 * kinds of key (symmetric, hardware-held, RSA, SM2, SM9, EC and Ed25519, public and private), and
 * nothing here checks that keyType is one of them.
 */
package cn.org.bjca.gaia.assemb.param;

public class BjcaKey {
	public static final String DES3_KEY = "DESede";

	public static final String AES_KEY = "AES";

	public static final String SM4_KEY = "SM4";

	/**
	 * Holds the same value as SM4_KEY, so a keyType string of "SM4" cannot tell the two apart.
	 */
	public static final String SM4_KEY_ID = "SM4";

	public static final String SM9_SIGN_KEY = "SM9_Sign";

	public static final String SM9_EXCHANGE_KEY = "SM9_Exchange";

	public static final String SM9_ENCRYPT_KEY = "SM9_Encrypt";

	public static final String HARD_SYMM_KEY = "HARD_SYMM_KEY";

	public static final String HARD_ASYN_KEY = "HARD_ASYN_KEY";

	public static final String RSA_PRV_KEY_ID = "RSA_PrivateID";

	public static final String RSA_PRV_KEY = "RSA_Private";

	public static final String RSA_PUB_KEY_ID = "RSA_PublicID";

	public static final String RSA_PUB_KEY = "RSA_Public";

	public static final String SM2_PRV_KEY = "SM2_Private";

	public static final String SM2_PRV_KEY_ID = "SM2_PrivateID";

	public static final String SM2_PUB_KEY = "SM2_Public";

	public static final String SM2_PUB_KEY_ID = "SM2_PublicID";

	public static final String ED25519_PUB_KEY = "ED25519_Public";

	public static final String ED25519_PRV_KEY = "ED25519_Private";

	public static final String EC_PRV_KEY = "EC_Private";

	public static final String EC_PRV_KEY_ID = "EC_PrivateID";

	public static final String EC_PUB_KEY = "EC_Public";

	public static final String EC_PUB_KEY_ID = "EC_PublicID";

	public static final String SM9_SIGN_PRV_KEY = "SM9_Sign_Private";

	public static final String SM9_EXCHANGE_PRV_KEY = "SM9_Exchange_Private";

	public static final String SM9_ENCRYPT_PRV_KEY = "SM9_Encrypt_Private";

	public static final String SM9_SIGN_PUB_KEY = "SM9_Sign_Public";

	public static final String SM9_EXCHANGE_PUB_KEY = "SM9_Exchange_Public";

	public static final String SM9_ENCRYPT_PUB_KEY = "SM9_Encrypt_Public";

	private String keyType;

	private byte[] key;

	/**
	 * Set to -1 when the object is built from key bytes alone; otherwise it is whatever the caller
	 * passed, unchecked.
	 */
	private int keyID;

	public BjcaKey(String keyType, byte[] key) {
		this.keyType = keyType;
		this.key = key;
		this.keyID = -1;
	}

	public BjcaKey(String keyType, int keyID) {
		this.keyType = keyType;
		this.keyID = keyID;
		// The key bytes stay null here, so the key can only be reached through getKeyID.
		this.key = null;
	}

	public BjcaKey(String keyType, byte[] key, int keyID) {
		this.keyType = keyType;
		this.keyID = keyID;
		this.key = key;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes made through it are seen by this
	 * object.
	 */
	public byte[] getKey() {
		return key;
	}

	public int getKeyID() {
		return keyID;
	}

	public String getKeyType() {
		return keyType;
	}

}
