/*
 * Maps algorithm names to OIDs and back through static tables that the static block fills once at
 * class load. name records a hash or symmetric algorithm in both directions. sign records a
 * signature algorithm with its hash, the hash's reverse entry and the signature OID. Every
 * conversion goes through lookup, so an unknown key throws 11000003 instead of returning null.
 * isSm2 sorts policy names into SM2 or RSA, and the PKCS#7 OID choices rest on it.
 */
package cn.org.bjca.gaia.assemb.constant;

import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;
import cn.org.bjca.gaia.asn1.gm.GMObjectIdentifiers;
import cn.org.bjca.gaia.asn1.nist.NISTObjectIdentifiers;
import cn.org.bjca.gaia.asn1.oiw.OIWObjectIdentifiers;
import cn.org.bjca.gaia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.org.bjca.gaia.assemb.exception.PkiException;

import java.util.HashMap;
import java.util.Map;

/**
 * Algorithm names and the OIDs they stand for. An unknown name or OID throws PkiException 11000003.
 */
public class AlgConstant {

	/**
	 * The policy that timestamp tokens issued by this library name in their TSTInfo.
	 */
	public static final ASN1ObjectIdentifier TSA_POLICY_ID = new ASN1ObjectIdentifier("1.2.3.4.1");

	/**
	 * Registered for SM4/CBC/PKCS5Padding in both directions.
	 */
	public static final ASN1ObjectIdentifier SM4_CBC_OID = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

	/**
	 * Filled only by name, so it holds just the hash and symmetric names.
	 */
	private static final Map<String, ASN1ObjectIdentifier> NAME_TO_OID = new HashMap<>();

	/**
	 * Filled by name and by the direct puts below, so some OIDs here have no entry in the
	 * name-to-OID direction.
	 */
	private static final Map<ASN1ObjectIdentifier, String> OID_TO_NAME = new HashMap<>();

	private static final Map<String, String> SIGN_TO_HASH = new HashMap<>();

	/**
	 * The reverse of SIGN_TO_HASH. Each hash has a single signature algorithm here, for example
	 * SHA1 gives SHA1WithRSA.
	 */
	private static final Map<String, String> HASH_TO_SIGN = new HashMap<>();

	private static final Map<String, ASN1ObjectIdentifier> SIGN_OID = new HashMap<>();

	private static final Map<String, ASN1ObjectIdentifier> ENCRYPT_OID = new HashMap<>();

	static {
		name("SHA1", OIWObjectIdentifiers.idSHA1);
		name("SHA256", NISTObjectIdentifiers.id_sha256);
		name("SM3", GMObjectIdentifiers.sm3);
		name("SM4/CBC/PKCS5Padding", SM4_CBC_OID);
		name("SM4/ECB/PKCS5Padding", GMObjectIdentifiers.sms4_ecb);
		name("DESede/CBC/PKCS5Padding", PKCSObjectIdentifiers.des_EDE3_CBC);
		// This extra OID is mapped only from OID to name. It parses to SM3, while
		// convertAlgNameToOid("SM3") still returns GMObjectIdentifiers.sm3.
		OID_TO_NAME.put(new ASN1ObjectIdentifier("1.2.156.10197.1.401.1"), "SM3");
		sign("SM3WithSM2", "SM3", GMObjectIdentifiers.sm2sign_with_sm3);
		sign("SHA1WithRSA", "SHA1", PKCSObjectIdentifiers.sha1WithRSAEncryption);
		sign("SHA256WithRSA", "SHA256", PKCSObjectIdentifiers.sha256WithRSAEncryption);
		// The encryption OIDs are not in NAME_TO_OID, so convertAlgNameToOid("SM2") throws, while
		// convertOidToAlgName still parses them.
		ENCRYPT_OID.put("SM2", GMObjectIdentifiers.sm2encrypt);
		ENCRYPT_OID.put("RSA/ECB/PKCS1PADDING", PKCSObjectIdentifiers.rsaEncryption);
		OID_TO_NAME.put(GMObjectIdentifiers.sm2encrypt, "SM2");
		OID_TO_NAME.put(PKCSObjectIdentifiers.rsaEncryption, "RSA/ECB/PKCS1PADDING");
	}

	private static void name(String name, ASN1ObjectIdentifier oid) {
		NAME_TO_OID.put(name, oid);
		OID_TO_NAME.put(oid, name);
	}

	private static void sign(String signAlg, String hashAlg, ASN1ObjectIdentifier oid) {
		SIGN_TO_HASH.put(signAlg, hashAlg);
		HASH_TO_SIGN.put(hashAlg, signAlg);
		SIGN_OID.put(signAlg, oid);
	}

	/**
	 * No null values are stored, so null from get always means the key is absent.
	 */
	private static <K, V> V lookup(Map<K, V> map, K key) throws PkiException {
		V value = map.get(key);
		if (value == null) {
			throw new PkiException("11000003", "不支持的算法类型 " + key);
		}
		return value;
	}

	public static String convertOidToAlgName(ASN1ObjectIdentifier oid) throws PkiException {
		return lookup(OID_TO_NAME, oid);
	}

	/**
	 * Hash and symmetric algorithm names to their OIDs.
	 */
	public static ASN1ObjectIdentifier convertAlgNameToOid(String algName) throws PkiException {
		return lookup(NAME_TO_OID, algName);
	}

	public static String convertSignAlgToHashAlg(String signAlg) throws PkiException {
		return lookup(SIGN_TO_HASH, signAlg);
	}

	public static String convertHashAlgToSignAlg(String hashAlg) throws PkiException {
		return lookup(HASH_TO_SIGN, hashAlg);
	}

	public static ASN1ObjectIdentifier convertAlgNameToSignOid(String signAlg) throws PkiException {
		return lookup(SIGN_OID, signAlg);
	}

	public static ASN1ObjectIdentifier convertAlgNameToEncryptOid(String asymAlg) throws PkiException {
		return lookup(ENCRYPT_OID, asymAlg);
	}

	/**
	 * SM2 policies take the GM/T 0010 data OID, RSA ones PKCS#7's.
	 */
	public static ASN1ObjectIdentifier convertAlgToPkcs7DataOid(String alg) throws PkiException {
		// Unknown names throw through isSm2 instead of falling back to the PKCS#7 OID.
		return isSm2(alg) ? GMObjectIdentifiers.OID_CN_SM2_P7_Data : PKCSObjectIdentifiers.data;
	}

	public static ASN1ObjectIdentifier convertAlgNameToPkcs7SignDataOid(String alg) throws PkiException {
		return isSm2(alg) ? GMObjectIdentifiers.OID_CN_SM2_P7_SignedData : PKCSObjectIdentifiers.signedData;
	}

	public static ASN1ObjectIdentifier convertAlgToEnvelopedDataOid(String alg) throws PkiException {
		return isSm2(alg) ? GMObjectIdentifiers.OID_CN_SM2_P7_EnvelopedData : PKCSObjectIdentifiers.envelopedData;
	}

	/**
	 * SM4/CBC/PKCS5Padding gives SM4, DESede/CBC/PKCS5Padding gives DESede.
	 */
	public static String convertSymmAlgToSymmKeyAlg(String symmAlg) throws PkiException {
		// Only the part before the first slash is checked. For example, SM4/ECB/NoPadding gives
		// SM4, and SHA1 throws.
		String keyAlg = symmAlg.split("/")[0];
		if (!keyAlg.equals("SM4") && !keyAlg.equals("DESede")) {
			throw new PkiException("11000003", "不支持的算法类型 " + symmAlg);
		}
		return keyAlg;
	}

	public static boolean checkEnvelopSymmEncDecAlg(String symmAlg) {
		// The slash requirement leaves out hash names such as SHA1, which are also stored in
		// NAME_TO_OID.
		return NAME_TO_OID.containsKey(symmAlg) && symmAlg.contains("/");
	}

	public static boolean checkAsymEncDecAlg(String asymAlg) {
		return ENCRYPT_OID.containsKey(asymAlg);
	}

	/**
	 * True for the SM2 policies (SM2, SM3WithSM2), false for the RSA ones.
	 */
	public static boolean isSm2(String alg) throws PkiException {
		// Example: SHA256WithRSA gives false, while SM3 throws, because it is a hash name and not
		// a signature or encryption policy.
		if (alg.equals("SM2") || alg.equals("SM3WithSM2")) {
			return true;
		}
		if (alg.equals("RSA/ECB/PKCS1PADDING") || SIGN_TO_HASH.containsKey(alg)) {
			return false;
		}
		throw new PkiException("11000003", "不支持的算法类型 " + alg);
	}
}
