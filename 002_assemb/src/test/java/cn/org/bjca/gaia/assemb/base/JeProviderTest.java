/*
 * Tests the software provider from Gaia against fixed digests and independent implementations: the
 * library's SM2Signer and SM2Engine, and JCA RSA Signature. Symmetric cases round-trip each policy
 * in byte and stream form, and the remaining tests check the PkiException codes for unsupported
 * algorithms, parameters and keys, point multiplication and provider registration by name.
 */
package cn.org.bjca.gaia.assemb.base;

import cn.org.bjca.gaia.assemb.TestKeys;
import cn.org.bjca.gaia.assemb.enums.ProviderEnum;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.param.GenKeyParam;
import cn.org.bjca.gaia.assemb.param.IVParam;
import cn.org.bjca.gaia.assemb.param.SM3Param;
import cn.org.bjca.gaia.assemb.security.Gaia;
import cn.org.bjca.gaia.assemb.structure.SM2Cipher;
import cn.org.bjca.gaia.assemb.util.ByteArrayUtil;
import cn.org.bjca.gaia.crypto.engines.SM2Engine;
import cn.org.bjca.gaia.crypto.params.ParametersWithRandom;
import cn.org.bjca.gaia.crypto.signers.SM2Signer;
import cn.org.bjca.gaia.crypto.util.PrivateKeyFactory;
import cn.org.bjca.gaia.crypto.util.PublicKeyFactory;
import cn.org.bjca.gaia.util.BigIntegers;
import cn.org.bjca.gaia.util.encoders.Hex;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import static cn.org.bjca.gaia.assemb.TestKeys.assertCode;
import static org.junit.Assert.*;

public class JeProviderTest {

	private final byte[] data = "The quick brown fox jumps over the lazy dog, twice over.".getBytes();

	static GaiaProvider provider() throws PkiException {
		return Gaia.getInstance(ProviderEnum.BJCA_JE_PROVIDER);
	}

	@Test
	public void hashesSm3TestVectorAndShaFamilies() throws Exception {
		GaiaProvider p = provider();
		// Expected digests of the three bytes "abc" for each algorithm.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Hex.toHexString(p.hash(new AlgPolicy("SM3"), "abc".getBytes())));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
				Hex.toHexString(p.hash(new AlgPolicy("SHA1"), "abc".getBytes())));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				Hex.toHexString(p.hash(new AlgPolicy("SHA256"), "abc".getBytes())));
		assertCode("11001001", () -> p.hash(new AlgPolicy("MD5"), data));
		// An SM3Param is accepted only with SM3, so pairing it with SHA256 gives 11001001.
		assertCode("11001001", () -> p.hash(new AlgPolicy("SHA256", new SM3Param(TestKeys.SM2.pub.getKey())), data));
	}

	@Test
	public void sm2SignaturesInteroperateWithSm2Signer() throws Exception {
		GaiaProvider p = provider();
		TestKeys k = TestKeys.SM2;
		AlgPolicy sm2 = new AlgPolicy("SM3WithSM2");
		// e is SM3(Z || M) for this key, the value an SM2 signature covers, so signHashedData
		// signs e directly.
		byte[] e = p.hash(new AlgPolicy("SM3", new SM3Param(k.pub.getKey())), data);
		byte[] sig = p.signHashedData(sm2, e, k.pri);
		assertTrue(p.verifySignHashedData(sm2, e, sig, k.pub));
		// Plain SM3(M) without Z is a different value, so the same signature must not verify.
		assertFalse(p.verifySignHashedData(sm2, p.hash(new AlgPolicy("SM3"), data), sig, k.pub));
		assertFalse(p.verifySignHashedData(sm2, e, sig, TestKeys.SM2_OTHER.pub));

		SM2Signer signer = new SM2Signer();
		// SM2Signer hashes the raw data with its own default user ID, so this passes only if
		// SM3Param's Z and the signature encoding match it.
		signer.init(false, PublicKeyFactory.createKey(k.keyPair.getPublic().getEncoded()));
		signer.update(data, 0, data.length);
		assertTrue(signer.verifySignature(sig));
		signer.init(true, new ParametersWithRandom(PrivateKeyFactory.createKey(k.keyPair.getPrivate().getEncoded()),
				new SecureRandom()));
		signer.update(data, 0, data.length);
		assertTrue(p.verifySignHashedData(sm2, e, signer.generateSignature(), k.pub));
	}

	@Test
	public void rsaSignaturesArePkcs1OverDigestInfo() throws Exception {
		GaiaProvider p = provider();
		TestKeys k = TestKeys.RSA;
		for (String hashAlg : new String[] { "SHA1", "SHA256" }) {
			AlgPolicy policy = new AlgPolicy(hashAlg + "WithRSA");
			byte[] hash = p.hash(new AlgPolicy(hashAlg), data);
			byte[] sig = p.signHashedData(policy, hash, k.pri);
			assertTrue(p.verifySignHashedData(policy, hash, sig, k.pub));
			hash[0] ^= 1;
			assertFalse(p.verifySignHashedData(policy, hash, sig, k.pub));
			// The JCA verifier hashes the data itself, so passing shows signHashedData wraps the
			// hash in a PKCS#1 v1.5 DigestInfo.
			Signature jca = Signature.getInstance(hashAlg + "withRSA");
			jca.initVerify(k.keyPair.getPublic());
			jca.update(data);
			assertTrue(jca.verify(sig));
			Arrays.fill(sig, (byte) 0xFF);
			assertFalse(p.verifySignHashedData(policy, hash, sig, k.pub));
		}
		assertCode("11011002", () -> p.signHashedData(new AlgPolicy("SHA256WithRSA"), data, TestKeys.SM2.pri));
	}

	@Test
	public void sm2CiphertextInteroperatesWithSm2Engine() throws Exception {
		GaiaProvider p = provider();
		TestKeys k = TestKeys.SM2;
		SM2Cipher cipher = new SM2Cipher(p.encrypt(new AlgPolicy("SM2"), k.pub, data));
		// SM2Cipher stores C1 as x and y, so C1 || C2 || C3 is rebuilt for SM2Engine: 0x04, X and
		// Y each padded to 32 bytes, the ciphertext, then the hash; for the 56-byte data that is 1
		// + 64 + 56 + 32 = 153 bytes.
		byte[] c1c2c3 = ByteArrayUtil.merge(new byte[] { 4 }, BigIntegers.asUnsignedByteArray(32, cipher.getX().getValue()),
				BigIntegers.asUnsignedByteArray(32, cipher.getY().getValue()), cipher.getCipherText().getOctets(),
				cipher.getHash().getOctets());
		SM2Engine engine = new SM2Engine();
		engine.init(false, PrivateKeyFactory.createKey(k.keyPair.getPrivate().getEncoded()));
		assertArrayEquals(data, engine.processBlock(c1c2c3, 0, c1c2c3.length));

		byte[] der = p.encrypt(new AlgPolicy("SM2"), k.pub, data);
		assertCode("11006001", () -> p.decrypt(new AlgPolicy("SM2"), TestKeys.SM2_OTHER.pri, der));
	}

	@Test
	public void rsaEncryptionRoundTrips() throws Exception {
		GaiaProvider p = provider();
		AlgPolicy rsa = new AlgPolicy("RSA/ECB/PKCS1PADDING");
		assertArrayEquals(data, p.decrypt(rsa, TestKeys.RSA.pri, p.encrypt(rsa, TestKeys.RSA.pub, data)));
	}

	@Test
	public void symmetricPoliciesRoundTripInBytesAndStreams() throws Exception {
		GaiaProvider p = provider();
		// The 56-byte data is cut to 48, three 16-byte SM4 blocks, for the NoPadding case.
		byte[] blocks = java.util.Arrays.copyOf(data, 48);
		// Each row is policy, key algorithm, key bits and the parameter, null for ECB.
		Object[][] cases = { { "SM4/ECB/NoPadding", "SM4", 128, null }, { "SM4/ECB/PKCS5Padding", "SM4", 128, null },
				{ "SM4/CBC/PKCS5Padding", "SM4", 128, new IVParam() },
				{ "DESede/CBC/PKCS5Padding", "DESede", 128, new IVParam(8) },
				{ "DESede/CBC/PKCS5Padding", "DESede", 192, new IVParam(8) } };
		for (Object[] c : cases) {
			byte[] plain = ((String) c[0]).contains("NoPadding") ? blocks : data;
			BjcaKey key = p.genSymmKey(new AlgPolicy((String) c[1], new GenKeyParam(false)), (Integer) c[2]);
			// Key bytes are bits / 8: 128 gives 16 and 192 gives 24, so DESede takes both two- and
			// three-key lengths.
			assertEquals((Integer) c[2] / 8, key.getKey().length);
			AlgPolicy policy = new AlgPolicy((String) c[0], c[3]);
			byte[] enc = p.encrypt(policy, key, plain);
			// The ciphertext's first bytes must differ from the plaintext, so an identity cipher
			// would fail.
			assertFalse(java.util.Arrays.equals(plain, java.util.Arrays.copyOf(enc, plain.length)));
			assertArrayEquals(plain, p.decrypt(policy, key, enc));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertTrue(p.encrypt(policy, key, new ByteArrayInputStream(plain), out, 5));
			assertArrayEquals(plain, p.decrypt(policy, key, out.toByteArray()));
		}
	}

	@Test
	public void unsupportedPoliciesAndKeysThrowWithCodes() throws Exception {
		GaiaProvider p = provider();
		BjcaKey sm4 = p.genSymmKey(new AlgPolicy("SM4"), 128);
		// CBC without an IVParam is refused with 11005003, as are AES and DESede in ECB mode.
		assertCode("11005003", () -> p.encrypt(new AlgPolicy("SM4/CBC/PKCS5Padding"), sm4, data));
		assertCode("11005003", () -> p.encrypt(new AlgPolicy("AES/ECB/PKCS5Padding"), sm4, data));
		assertCode("11005003", () -> p.encrypt(new AlgPolicy("DESede/ECB/PKCS5Padding"), sm4, data));
		// Decrypting arbitrary bytes under PKCS5Padding is reported as 11006001.
		assertCode("11006001", () -> p.decrypt(new AlgPolicy("SM4/ECB/PKCS5Padding"), sm4, new byte[16]));
		assertCode("11004001", () -> p.genSymmKey(new AlgPolicy("SM4"), 64));
		// The software provider refuses to generate a key in a device, with the same code as a
		// 64-bit SM4 key.
		assertCode("11004001", () -> p.genSymmKey(new AlgPolicy("SM4", new GenKeyParam(true, 1)), 128));
		assertCode("11011002", () -> p.encrypt(new AlgPolicy("SM2"), TestKeys.RSA.pub, data));
	}

	@Test
	public void pointMulGivesThePublicKey() throws Exception {
		// SM2PointMul with a null first argument maps d to d·G, which must equal the stored 04 ||
		// X || Y public key.
		assertArrayEquals(TestKeys.SM2.pub.getKey(), JeProvider.getInstance().SM2PointMul(null, TestKeys.SM2.pri.getKey()));
	}

	@Test
	public void gaiaRegistersProvidersByName() throws Exception {
		assertSame(JeProvider.getInstance(), provider());
		// Unknown names give 11000001 from initProvider and 11000002 from openProvider.
		assertCode("11000001", () -> Gaia.getInstance().initProvider("NO_SUCH_PROVIDER"));
		assertCode("11000002", () -> Gaia.getInstance().openProvider("NO_SUCH_PROVIDER"));
	}
}
