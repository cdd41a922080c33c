/*
 * Implements GaiaProvider in Java on the library's digest, RSA, SM2, SM4 and DESede engines, as
 * one shared instance that holds the SM2 curve parameters and a single SecureRandom. Each public
 * operation runs its body through call, which keeps a PkiException's own code and wraps any other
 * failure with the operation's code. Keys arrive as BjcaKey bytes: checkType checks the type, then
 * sm2Private, sm2Public, rsaPrivate or rsaPublic parse the bytes into engine parameters. Symmetric
 * policies are parsed by symmPolicy, turned into a cipher by symmCipher and run by process or by
 * the stream loop. symmPolicy and checkSymmKeyLength are package-visible, so CommonJni applies the
 * same checks.
 */
package cn.org.bjca.gaia.assemb.base;

import cn.org.bjca.gaia.asn1.ASN1Integer;
import cn.org.bjca.gaia.asn1.ASN1Sequence;
import cn.org.bjca.gaia.asn1.ASN1Encoding;
import cn.org.bjca.gaia.asn1.DERNull;
import cn.org.bjca.gaia.asn1.gm.GMNamedCurves;
import cn.org.bjca.gaia.asn1.pkcs.RSAPrivateKey;
import cn.org.bjca.gaia.asn1.pkcs.RSAPublicKey;
import cn.org.bjca.gaia.asn1.x509.AlgorithmIdentifier;
import cn.org.bjca.gaia.asn1.x509.DigestInfo;
import cn.org.bjca.gaia.asn1.x9.X9ECParameters;
import cn.org.bjca.gaia.assemb.constant.AlgConstant;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.param.GenKeyParam;
import cn.org.bjca.gaia.assemb.param.IVParam;
import cn.org.bjca.gaia.assemb.param.SM3Param;
import cn.org.bjca.gaia.assemb.structure.SM2Cipher;
import cn.org.bjca.gaia.assemb.util.ByteArrayUtil;
import cn.org.bjca.gaia.assemb.util.Sm2CipherUtil;
import cn.org.bjca.gaia.crypto.BlockCipher;
import cn.org.bjca.gaia.crypto.BufferedBlockCipher;
import cn.org.bjca.gaia.crypto.CipherParameters;
import cn.org.bjca.gaia.crypto.DataLengthException;
import cn.org.bjca.gaia.crypto.Digest;
import cn.org.bjca.gaia.crypto.InvalidCipherTextException;
import cn.org.bjca.gaia.crypto.digests.SHA1Digest;
import cn.org.bjca.gaia.crypto.digests.SHA256Digest;
import cn.org.bjca.gaia.crypto.digests.SM3Digest;
import cn.org.bjca.gaia.crypto.encodings.PKCS1Encoding;
import cn.org.bjca.gaia.crypto.engines.DESedeEngine;
import cn.org.bjca.gaia.crypto.engines.RSABlindedEngine;
import cn.org.bjca.gaia.crypto.engines.SM2Engine;
import cn.org.bjca.gaia.crypto.engines.SM4Engine;
import cn.org.bjca.gaia.crypto.modes.CBCBlockCipher;
import cn.org.bjca.gaia.crypto.paddings.PKCS7Padding;
import cn.org.bjca.gaia.crypto.paddings.PaddedBufferedBlockCipher;
import cn.org.bjca.gaia.crypto.params.ECDomainParameters;
import cn.org.bjca.gaia.crypto.params.ECPrivateKeyParameters;
import cn.org.bjca.gaia.crypto.params.ECPublicKeyParameters;
import cn.org.bjca.gaia.crypto.params.KeyParameter;
import cn.org.bjca.gaia.crypto.params.ParametersWithIV;
import cn.org.bjca.gaia.crypto.params.ParametersWithRandom;
import cn.org.bjca.gaia.crypto.params.RSAKeyParameters;
import cn.org.bjca.gaia.crypto.params.RSAPrivateCrtKeyParameters;
import cn.org.bjca.gaia.math.ec.ECAlgorithms;
import cn.org.bjca.gaia.math.ec.ECPoint;
import cn.org.bjca.gaia.util.Arrays;
import cn.org.bjca.gaia.util.BigIntegers;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The provider that does every operation in Java.
 */
public class JeProvider implements GaiaProvider {

	/**
	 * The constructor is private, so getInstance returns this single object and every caller
	 * shares its random generator.
	 */
	private static final JeProvider INSTANCE = new JeProvider();

	private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");

	/**
	 * Built once from the named curve and used for signing, verifying, the Z value and point
	 * multiplication.
	 */
	private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(),
			SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

	private final SecureRandom random = new SecureRandom();

	private JeProvider() {
	}

	public static JeProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * Works like Callable, but lets the lambdas in this class throw checked engine exceptions.
	 */
	interface Operation<T> {
		T run() throws Exception;
	}

	/**
	 * Runs one operation; a failure that is not already a PkiException becomes one with the code.
	 */
	static <T> T call(String code, String message, Operation<T> operation) throws PkiException {
		// A PkiException is rethrown unchanged, so an inner code such as 11011002 from checkType
		// is not replaced by the outer operation's code.
		try {
			return operation.run();
		} catch (PkiException e) {
			throw e;
		} catch (Exception e) {
			throw new PkiException(code, message, e);
		}
	}

	static PkiException unsupported(String code, String what) {
		return new PkiException(code, "不支持的算法或密钥类型 " + what);
	}

	public byte[] hash(AlgPolicy policy, byte[] data) throws PkiException {
		return call("11001001", "摘要失败", () -> {
			Digest digest;
			switch (policy.getPolicyType()) {
			case "SHA1":
				digest = new SHA1Digest();
				break;
			case "SHA256":
				digest = new SHA256Digest();
				break;
			case "SM3":
				digest = new SM3Digest();
				break;
			default:
				throw unsupported("11001001", policy.getPolicyType());
			}
			// Z is fed to the digest before the data, which gives SM3(Z || data). Only SM3 accepts
			// an SM3Param.
			if (policy.getParam() instanceof SM3Param) {
				if (!(digest instanceof SM3Digest)) {
					throw unsupported("11001001", policy.getPolicyType() + " with SM3Param");
				}
				byte[] z = sm2Z(((SM3Param) policy.getParam()).getSm2PublicKey());
				digest.update(z, 0, z.length);
			}
			byte[] out = new byte[digest.getDigestSize()];
			digest.update(data, 0, data.length);
			digest.doFinal(out, 0);
			return out;
		});
	}

	/**
	 * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) with the default ID.
	 */
	private static byte[] sm2Z(byte[] publicKey) {
		// Both points are normalized so that their affine coordinates can be read.
		ECPoint pub = SM2_CURVE.getCurve().decodePoint(publicKey).normalize();
		ECPoint g = SM2_DOMAIN.getG().normalize();
		byte[] id = SM3Param.DEFAULT_ID;
		// ENTL is the ID length in bits as two big-endian bytes. For example, a 16-byte ID gives
		// 128, which is written as 0x00 0x80.
		byte[] z = ByteArrayUtil.merge(new byte[] { (byte) (id.length * 8 >> 8), (byte) (id.length * 8) }, id,
				SM2_CURVE.getCurve().getA().getEncoded(), SM2_CURVE.getCurve().getB().getEncoded(),
				g.getAffineXCoord().getEncoded(), g.getAffineYCoord().getEncoded(),
				pub.getAffineXCoord().getEncoded(), pub.getAffineYCoord().getEncoded());
		SM3Digest sm3 = new SM3Digest();
		byte[] out = new byte[32];
		sm3.update(z, 0, z.length);
		sm3.doFinal(out, 0);
		return out;
	}

	public byte[] signHashedData(AlgPolicy policy, byte[] hash, BjcaKey privateKey) throws PkiException {
		return call("11002001", "签名失败", () -> {
			if (policy.getPolicyType().equals("SM3WithSM2")) {
				// For SM2, the given hash is used directly as e, so the caller must already have
				// computed SM3(Z || message).
				return sm2Sign(sm2Private(privateKey), new BigInteger(1, hash));
			}
			PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
			rsa.init(true, new ParametersWithRandom(rsaPrivate(privateKey), random));
			// For RSA, the hash is wrapped in a DigestInfo and then padded and signed with PKCS#1
			// v1.5 by PKCS1Encoding in private-key mode.
			byte[] digestInfo = digestInfo(policy.getPolicyType(), hash, "11002001");
			return rsa.processBlock(digestInfo, 0, digestInfo.length);
		});
	}

	public boolean verifySignHashedData(AlgPolicy policy, byte[] hash, byte[] signature, BjcaKey publicKey)
			throws PkiException {
		return call("11003001", "验证签名失败", () -> {
			if (policy.getPolicyType().equals("SM3WithSM2")) {
				return sm2Verify(sm2Public(publicKey), new BigInteger(1, hash), signature);
			}
			byte[] digestInfo = digestInfo(policy.getPolicyType(), hash, "11003001");
			PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
			rsa.init(false, rsaPublic(publicKey));
			try {
				// Opening the signature with the public key should give back the expected
				// DigestInfo. Padding or length errors while opening it count as a failed check
				// and return false, but an unsupported algorithm has already thrown in digestInfo.
				return Arrays.constantTimeAreEqual(digestInfo, rsa.processBlock(signature, 0, signature.length));
			} catch (InvalidCipherTextException | DataLengthException e) {
				return false;
			}
		});
	}

	private static byte[] digestInfo(String signAlg, byte[] hash, String code) throws Exception {
		if (!signAlg.endsWith("WithRSA")) {
			throw unsupported(code, signAlg);
		}
		// Example: SHA256WithRSA becomes SHA256, which becomes id_sha256 with NULL parameters, and
		// the result is DER-encoded.
		AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(
				AlgConstant.convertAlgNameToOid(AlgConstant.convertSignAlgToHashAlg(signAlg)), DERNull.INSTANCE);
		return new DigestInfo(hashAlg, hash).getEncoded(ASN1Encoding.DER);
	}

	/**
	 * SM2 signature (GB/T 32918.2) over e, the hash already made.
	 */
	private byte[] sm2Sign(ECPrivateKeyParameters key, BigInteger e) throws PkiException {
		BigInteger n = SM2_DOMAIN.getN();
		BigInteger d = key.getD();
		while (true) {
			// k is drawn from [1, n-1], and x1 is the x coordinate of kG.
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
			BigInteger x1 = SM2_DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
			BigInteger r = e.add(x1).mod(n);
			// r = (e + x1) mod n. A zero r, or r + k = n, makes the loop pick a new k.
			if (r.signum() == 0 || r.add(k).equals(n)) {
				continue;
			}
			// s = (1 + d)^-1 (k - r d) mod n. A zero s also makes the loop retry, so the loop ends
			// only with nonzero r and s.
			BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0) {
				return Sm2CipherUtil.sm2SignDataToDer(r.toByteArray(), s.toByteArray());
			}
		}
	}

	private static boolean sm2Verify(ECPublicKeyParameters key, BigInteger e, byte[] signature) {
		BigInteger n = SM2_DOMAIN.getN();
		BigInteger r, s;
		try {
			// The signature must be a DER SEQUENCE of two INTEGERs. A parse failure returns false
			// instead of throwing.
			ASN1Sequence seq = ASN1Sequence.getInstance(signature);
			r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
			s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
		} catch (RuntimeException ex) {
			return false;
		}
		// r and s must both lie in [1, n-1].
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
			return false;
		}
		// t = (r + s) mod n. A zero t would cancel the public key term, so it is rejected.
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0) {
			return false;
		}
		ECPoint point = ECAlgorithms.sumOfTwoMultiplies(SM2_DOMAIN.getG(), s, key.getQ(), t).normalize();
		// The signature holds when (e + x1) mod n, with x1 taken from sG + tQ, equals r.
		return !point.isInfinity() && e.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}

	public BjcaKey genSymmKey(AlgPolicy policy, int keyLen) throws PkiException {
		String type = checkSymmKeyLength(policy, keyLen);
		// This provider has no card, so an in-card request throws. Otherwise the key is keyLen/8
		// random bytes.
		if (policy.getParam() instanceof GenKeyParam && ((GenKeyParam) policy.getParam()).isInCard()) {
			throw unsupported("11004001", type + " in card");
		}
		byte[] key = new byte[keyLen / 8];
		random.nextBytes(key);
		return new BjcaKey(type, key);
	}

	public byte[] encrypt(AlgPolicy policy, BjcaKey key, byte[] data) throws PkiException {
		return call("11005001", "加密失败", () -> {
			String type = policy.getPolicyType();
			if (type.equals("SM2")) {
				SM2Engine engine = new SM2Engine();
				engine.init(true, new ParametersWithRandom(sm2Public(key), random));
				// By the name of its result, the engine's output is C1 || C2 || C3, and C1 starts
				// with the point-format byte. That byte is dropped before the parts are passed to
				// Sm2CipherUtil.
				byte[] c1c2c3 = engine.processBlock(data, 0, data.length);
				return Sm2CipherUtil.buildC1C2C3ToSm2Cipher(Arrays.copyOfRange(c1c2c3, 1, c1c2c3.length));
			}
			if (type.equals("RSA/ECB/PKCS1PADDING")) {
				PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
				rsa.init(true, new ParametersWithRandom(rsaPublic(key), random));
				return rsa.processBlock(data, 0, data.length);
			}
			return process(symmCipher(policy, key, true), data);
		});
	}

	public boolean encrypt(AlgPolicy policy, BjcaKey key, InputStream in, OutputStream out, int bufSize)
			throws PkiException {
		return call("11005001", "加密失败", () -> {
			BufferedBlockCipher cipher = symmCipher(policy, key, true);
			byte[] buf = new byte[bufSize];
			// processBytes may also emit bytes held over from the previous chunk, so the output
			// buffer gets one extra block.
			byte[] outBuf = new byte[bufSize + cipher.getBlockSize()];
			int read;
			while ((read = in.read(buf)) != -1) {
				out.write(outBuf, 0, cipher.processBytes(buf, 0, read, outBuf, 0));
			}
			// getOutputSize(0) covers the held-over bytes plus any padding block that doFinal
			// writes.
			byte[] last = new byte[cipher.getOutputSize(0)];
			out.write(last, 0, cipher.doFinal(last, 0));
			out.flush();
			return true;
		});
	}

	public byte[] decrypt(AlgPolicy policy, BjcaKey key, byte[] data) throws PkiException {
		return call("11006001", "解密失败", () -> {
			String type = policy.getPolicyType();
			if (type.equals("SM2")) {
				SM2Cipher sm2Cipher = new SM2Cipher(data);
				// Rebuilds the engine's input as 04 || X || Y || C2 || C3. X and Y are padded to
				// 32 bytes, because the INTEGER values can be shorter when their high bytes are
				// zero.
				byte[] c1c2c3 = ByteArrayUtil.merge(new byte[] { 4 },
						BigIntegers.asUnsignedByteArray(32, sm2Cipher.getX().getValue()),
						BigIntegers.asUnsignedByteArray(32, sm2Cipher.getY().getValue()),
						sm2Cipher.getCipherText().getOctets(), sm2Cipher.getHash().getOctets());
				SM2Engine engine = new SM2Engine();
				engine.init(false, sm2Private(key));
				return engine.processBlock(c1c2c3, 0, c1c2c3.length);
			}
			if (type.equals("RSA/ECB/PKCS1PADDING")) {
				PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
				rsa.init(false, rsaPrivate(key));
				return rsa.processBlock(data, 0, data.length);
			}
			return process(symmCipher(policy, key, false), data);
		});
	}

	/**
	 * Returns scalar x point, or scalar x G when point is null; points are 04 || X || Y.
	 */
	public byte[] SM2PointMul(byte[] point, byte[] scalar) throws PkiException {
		return call("11005002", "SM2点乘失败", () -> {
			// The scalar is read as an unsigned big-endian number, and the result is the 65-byte
			// uncompressed encoding 04 || X || Y.
			ECPoint p = point == null ? SM2_DOMAIN.getG() : SM2_CURVE.getCurve().decodePoint(point);
			return p.multiply(new BigInteger(1, scalar)).normalize().getEncoded(false);
		});
	}

	/**
	 * Checks that the key type is SM4 (128 bits) or DESede (128 or 192 bits) and returns it.
	 */
	static String checkSymmKeyLength(AlgPolicy policy, int keyLen) throws PkiException {
		// Example: DESede with 192 or 128 bits passes, while SM4 with 256 bits throws 11004001.
		String type = policy.getPolicyType();
		if ((type.equals(BjcaKey.SM4_KEY) && keyLen == 128)
				|| (type.equals(BjcaKey.DES3_KEY) && (keyLen == 128 || keyLen == 192))) {
			return type;
		}
		throw unsupported("11004001", type + " " + keyLen);
	}

	/**
	 * Splits ALG/MODE/PADDING: ALG SM4 or DESede, the key's type; MODE ECB, or CBC with an IVParam
	 * in the policy; PADDING PKCS5Padding or NoPadding.
	 */
	static String[] symmPolicy(AlgPolicy policy, BjcaKey key) throws PkiException {
		// Example: SM4/CBC/PKCS5Padding with an SM4 key splits into SM4, CBC and PKCS5Padding. The
		// algorithm part must equal the key's type, so a DESede key with that policy throws
		// 11005003.
		String[] parts = policy.getPolicyType().split("/");
		if (parts.length != 3 || !parts[0].equals(key.getKeyType())
				|| !(parts[0].equals(BjcaKey.SM4_KEY) || parts[0].equals(BjcaKey.DES3_KEY))
				|| !(parts[1].equals("ECB") || parts[1].equals("CBC"))
				|| !(parts[2].equals("PKCS5Padding") || parts[2].equals("NoPadding"))) {
			throw unsupported("11005003", policy.getPolicyType() + " " + key.getKeyType());
		}
		if (parts[1].equals("CBC") && !(policy.getParam() instanceof IVParam)) {
			throw new PkiException("11005003", "CBC模式缺少IV " + policy.getPolicyType());
		}
		return parts;
	}

	private static BufferedBlockCipher symmCipher(AlgPolicy policy, BjcaKey key, boolean forEncryption)
			throws PkiException {
		String[] parts = symmPolicy(policy, key);
		// Only keys that carry bytes can be used here; keys held by index are rejected.
		if (key.getKey() == null) {
			throw unsupported("11005003", "key index " + key.getKeyID());
		}
		BlockCipher engine = parts[0].equals(BjcaKey.SM4_KEY) ? new SM4Engine() : new DESedeEngine();
		CipherParameters params = new KeyParameter(key.getKey());
		if (parts[1].equals("CBC")) {
			engine = new CBCBlockCipher(engine);
			params = new ParametersWithIV(params, ((IVParam) policy.getParam()).getIv());
		}
		// PKCS5Padding is done with PKCS7Padding, which pads the same way for these block sizes.
		// With NoPadding, doFinal fails unless the data fills whole blocks.
		BufferedBlockCipher cipher = parts[2].equals("NoPadding") ? new BufferedBlockCipher(engine)
				: new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
		cipher.init(forEncryption, params);
		return cipher;
	}

	private static byte[] process(BufferedBlockCipher cipher, byte[] data) throws InvalidCipherTextException {
		// getOutputSize is an upper bound. When decryption removes padding, len comes out shorter,
		// and the copy trims the array to len.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		len += cipher.doFinal(out, len);
		return Arrays.copyOfRange(out, 0, len);
	}

	private static void checkType(BjcaKey key, String type) throws PkiException {
		// A key needs both the exact type and its bytes; a key held only by index fails this
		// check.
		if (!type.equals(key.getKeyType()) || key.getKey() == null) {
			throw new PkiException("11011002", "密钥类型不匹配 需要" + type + " 实际" + key.getKeyType());
		}
	}

	private static ECPrivateKeyParameters sm2Private(BjcaKey key) throws PkiException {
		checkType(key, BjcaKey.SM2_PRV_KEY);
		// The bytes are read as the unsigned big-endian private scalar d.
		return new ECPrivateKeyParameters(new BigInteger(1, key.getKey()), SM2_DOMAIN);
	}

	private static ECPublicKeyParameters sm2Public(BjcaKey key) throws PkiException {
		checkType(key, BjcaKey.SM2_PUB_KEY);
		return new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(key.getKey()), SM2_DOMAIN);
	}

	private static RSAPrivateCrtKeyParameters rsaPrivate(BjcaKey key) throws PkiException {
		checkType(key, BjcaKey.RSA_PRV_KEY);
		// The bytes are a PKCS#1 RSAPrivateKey, and all its CRT fields go to the engine
		// parameters.
		RSAPrivateKey k = RSAPrivateKey.getInstance(key.getKey());
		return new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
				k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient());
	}

	private static RSAKeyParameters rsaPublic(BjcaKey key) throws PkiException {
		checkType(key, BjcaKey.RSA_PUB_KEY);
		// The bytes are a PKCS#1 RSAPublicKey: a modulus and a public exponent.
		RSAPublicKey k = RSAPublicKey.getInstance(key.getKey());
		return new RSAKeyParameters(false, k.getModulus(), k.getPublicExponent());
	}
}
