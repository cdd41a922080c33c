/*
 * Conversions go through ASN.1 key structures: public keys through SubjectPublicKeyInfo, private
 * keys through PrivateKeyInfo, with Java keys built by a KeyFactory from the BC provider instance.
 * SM2 is recognised only as an EC key whose parameter is the sm2p256v1 curve OID, RSA by the
 * rsaEncryption OID. The class's own failures use 11011001, and PkiExceptions raised inside are
 * rethrown unchanged so their codes survive.
 */
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.asn1.ASN1Encodable;
import cn.org.bjca.gaia.asn1.DERNull;
import cn.org.bjca.gaia.asn1.gm.GMObjectIdentifiers;
import cn.org.bjca.gaia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.org.bjca.gaia.asn1.pkcs.PrivateKeyInfo;
import cn.org.bjca.gaia.asn1.pkcs.RSAPrivateKey;
import cn.org.bjca.gaia.asn1.sec.ECPrivateKey;
import cn.org.bjca.gaia.asn1.x509.AlgorithmIdentifier;
import cn.org.bjca.gaia.asn1.x509.SubjectPublicKeyInfo;
import cn.org.bjca.gaia.asn1.x9.X9ObjectIdentifiers;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.jce.provider.BouncyCastleProvider;
import cn.org.bjca.gaia.util.BigIntegers;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Converts between BjcaKey bytes (SM2: 04 || X || Y and d; RSA: PKCS#1 DER) and Java keys,
 * certificates and SubjectPublicKeyInfo.
 */
public class KeyPairUtil {

	/**
	 * Passing this instance to KeyFactory.getInstance uses it directly, with no global provider
	 * registration.
	 */
	private static final Provider BC = new BouncyCastleProvider();

	/**
	 * Named-curve identifier; isSm2 tests incoming keys against this same pair.
	 */
	private static final AlgorithmIdentifier SM2_ALG = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
			GMObjectIdentifiers.sm2p256v1);

	private static final AlgorithmIdentifier RSA_ALG = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
			DERNull.INSTANCE);

	public static BjcaKey certToKey(byte[] cert) throws PkiException {
		return toKey(CertificateUtil.convertToCertificate(cert).getSubjectPublicKeyInfo());
	}

	public static BjcaKey subjectPubKeyInfo2Key(byte[] subjectPublicKeyInfo) throws PkiException {
		try {
			// Bytes that do not parse as SubjectPublicKeyInfo surface as IllegalArgumentException
			// and become 11011001.
			return toKey(SubjectPublicKeyInfo.getInstance(subjectPublicKeyInfo));
		} catch (IllegalArgumentException e) {
			throw new PkiException("11011001", "公钥转换失败", e);
		}
	}

	private static BjcaKey toKey(SubjectPublicKeyInfo info) throws PkiException {
		// The BIT STRING holds 04 || X || Y for SM2 and the PKCS#1 RSAPublicKey DER for RSA,
		// stored as is.
		byte[] key = info.getPublicKeyData().getBytes();
		if (isSm2(info.getAlgorithm())) {
			return new BjcaKey(BjcaKey.SM2_PUB_KEY, key);
		}
		if (info.getAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)) {
			return new BjcaKey(BjcaKey.RSA_PUB_KEY, key);
		}
		throw new PkiException("11011001", "不支持的公钥算法 " + info.getAlgorithm().getAlgorithm());
	}

	private static boolean isSm2(AlgorithmIdentifier alg) {
		ASN1Encodable params = alg.getParameters();
		// An EC key on another curve, or with explicit curve parameters, fails this test and
		// counts as unsupported.
		return alg.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey) && params != null
				&& GMObjectIdentifiers.sm2p256v1.equals(params.toASN1Primitive());
	}

	/**
	 * The SM2 private key d, 32 bytes, of a Java EC private key on sm2p256v1.
	 */
	public static BjcaKey convertSm2Prikey(PrivateKey privateKey) throws PkiException {
		try {
			PrivateKeyInfo info = PrivateKeyInfo.getInstance(privateKey.getEncoded());
			if (!isSm2(info.getPrivateKeyAlgorithm())) {
				throw new PkiException("11011001", "不是SM2私钥 " + info.getPrivateKeyAlgorithm().getAlgorithm());
			}
			BigInteger d = ECPrivateKey.getInstance(info.parsePrivateKey()).getKey();
			// A d with 31 significant bytes is padded to 32 with one leading zero, while one over
			// 32 bytes throws and is reported as 11011001.
			return new BjcaKey(BjcaKey.SM2_PRV_KEY, BigIntegers.asUnsignedByteArray(32, d));
		} catch (PkiException e) {
			throw e;
		} catch (Exception e) {
			throw new PkiException("11011001", "私钥转换失败", e);
		}
	}

	public static BjcaKey convertPublicKey(PublicKey publicKey) throws PkiException {
		// Java public keys encode as X.509 SubjectPublicKeyInfo, so this reuses the byte path.
		return subjectPubKeyInfo2Key(publicKey.getEncoded());
	}

	public static PublicKey convertPublicKey(BjcaKey publicKey) throws PkiException {
		try {
			boolean sm2 = publicKey.getKeyType().equals(BjcaKey.SM2_PUB_KEY);
			if (!sm2 && !publicKey.getKeyType().equals(BjcaKey.RSA_PUB_KEY)) {
				throw new PkiException("11011001", "不支持的公钥类型 " + publicKey.getKeyType());
			}
			// The raw key bytes become the BIT STRING under the fixed SM2 or RSA identifier.
			SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(sm2 ? SM2_ALG : RSA_ALG, publicKey.getKey());
			// SM2 keys load through the generic EC factory, with the curve named in the
			// identifier.
			return KeyFactory.getInstance(sm2 ? "EC" : "RSA", BC).generatePublic(new X509EncodedKeySpec(info.getEncoded()));
		} catch (PkiException e) {
			throw e;
		} catch (Exception e) {
			throw new PkiException("11011001", "公钥转换失败", e);
		}
	}

	public static PrivateKey convertPrivateKey(BjcaKey privateKey) throws PkiException {
		try {
			boolean sm2 = privateKey.getKeyType().equals(BjcaKey.SM2_PRV_KEY);
			if (!sm2 && !privateKey.getKeyType().equals(BjcaKey.RSA_PRV_KEY)) {
				throw new PkiException("11011001", "不支持的私钥类型 " + privateKey.getKeyType());
			}
			// The SM2 d is read unsigned, so a leading 0x80 byte stays positive, and
			// ECPrivateKey(256, d) writes it at the curve's 32-byte length.
			PrivateKeyInfo info = sm2
					? new PrivateKeyInfo(SM2_ALG, new ECPrivateKey(256, new BigInteger(1, privateKey.getKey())))
					: new PrivateKeyInfo(RSA_ALG, RSAPrivateKey.getInstance(privateKey.getKey()));
			String alg = sm2 ? "EC" : "RSA";
			return KeyFactory.getInstance(alg, BC).generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
		} catch (PkiException e) {
			throw e;
		} catch (Exception e) {
			throw new PkiException("11011001", "私钥转换失败", e);
		}
	}
}
