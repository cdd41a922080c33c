/*
 * Parameterised over four native provider names, each test gets the provider through Gaia, checks
 * it is a CommonJni, and compares its results with JeProvider's: hashes must match byte for byte,
 * while signatures and ciphertexts made by one provider must verify or decrypt with the other.
 * Error cases assert the PkiException codes. The key pair test first imports keys at device
 * indices through SCFJniHost.
 */
package cn.org.bjca.gaia.assemb.base;

import cn.org.bjca.gaia.assemb.TestKeys;
import cn.org.bjca.gaia.assemb.enums.ProviderEnum;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.param.GenKeyParam;
import cn.org.bjca.gaia.assemb.param.IVParam;
import cn.org.bjca.gaia.assemb.param.SM3Param;
import cn.org.bjca.gaia.assemb.security.Gaia;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static cn.org.bjca.gaia.assemb.TestKeys.assertCode;
import static org.junit.Assert.*;

/**
 * Each native provider name against JeProvider, through the SCF stand-in library.
 */
@RunWith(Parameterized.class)
public class CommonJniTest {

	@Parameterized.Parameters(name = "{0}")
	public static Object[] providers() {
		return new Object[] { ProviderEnum.BJCA_SO_PROVIDER, ProviderEnum.SANSEC_CARD_PROVIDER,
				ProviderEnum.FISHMAN_CARD_PROVIDER, ProviderEnum.BJCA_CARD_PROVIDER };
	}

	@Parameterized.Parameter
	public ProviderEnum providerEnum;

	private final GaiaProvider je = JeProvider.getInstance();

	private final byte[] data = "data for the native provider".getBytes();

	private GaiaProvider jni() throws Exception {
		GaiaProvider provider = Gaia.getInstance(providerEnum);
		// Every name must resolve to the CommonJni class, not to the software provider.
		assertTrue(provider instanceof CommonJni);
		return provider;
	}

	@Test
	public void hashesAsJeProviderDoes() throws Exception {
		GaiaProvider jni = jni();
		for (AlgPolicy policy : new AlgPolicy[] { new AlgPolicy("SHA1"), new AlgPolicy("SHA256"), new AlgPolicy("SM3"),
				new AlgPolicy("SM3", new SM3Param(TestKeys.SM2.pub.getKey())) }) {
			assertArrayEquals(policy.getPolicyType(), je.hash(policy, data), jni.hash(policy, data));
		}
		// MD5 is unsupported on the native path too, with the same code JeProvider gives.
		assertCode("11001001", () -> jni.hash(new AlgPolicy("MD5"), data));
	}

	@Test
	public void signaturesVerifyAcrossProviders() throws Exception {
		GaiaProvider jni = jni();
		for (Object[] c : new Object[][] { { "SM3WithSM2", TestKeys.SM2 }, { "SHA256WithRSA", TestKeys.RSA },
				{ "SHA1WithRSA", TestKeys.RSA } }) {
			AlgPolicy policy = new AlgPolicy((String) c[0]);
			TestKeys k = (TestKeys) c[1];
			// The regex drops everything from "With", so SM3WithSM2 hashes with SM3 and
			// SHA256WithRSA with SHA256.
			byte[] hash = je.hash(new AlgPolicy(((String) c[0]).replaceAll("With.*", "")), data);
			assertTrue(je.verifySignHashedData(policy, hash, jni.signHashedData(policy, hash, k.pri), k.pub));
			byte[] sig = je.signHashedData(policy, hash, k.pri);
			assertTrue(jni.verifySignHashedData(policy, hash, sig, k.pub));
			// Flipping the low bit of the first hash byte must make the native verify fail.
			hash[0] ^= 1;
			assertFalse(jni.verifySignHashedData(policy, hash, sig, k.pub));
		}
	}

	@Test
	public void asymmetricCiphertextsOpenAcrossProviders() throws Exception {
		GaiaProvider jni = jni();
		for (Object[] c : new Object[][] { { "SM2", TestKeys.SM2 }, { "RSA/ECB/PKCS1PADDING", TestKeys.RSA } }) {
			AlgPolicy policy = new AlgPolicy((String) c[0]);
			TestKeys k = (TestKeys) c[1];
			assertArrayEquals(data, je.decrypt(policy, k.pri, jni.encrypt(policy, k.pub, data)));
			assertArrayEquals(data, jni.decrypt(policy, k.pri, je.encrypt(policy, k.pub, data)));
		}
		// Decrypting with a different SM2 key is reported as 11006001.
		assertCode("11006001", () -> jni.decrypt(new AlgPolicy("SM2"), TestKeys.SM2_OTHER.pri,
				je.encrypt(new AlgPolicy("SM2"), TestKeys.SM2.pub, data)));
	}

	@Test
	public void symmetricKeysInTheDeviceAndOutside() throws Exception {
		GaiaProvider jni = jni();
		AlgPolicy cbc = new AlgPolicy("SM4/CBC/PKCS5Padding", new IVParam());
		// GenKeyParam(true, 3) keeps the key in the device: no key bytes come back, only index 3.
		BjcaKey inCard = jni.genSymmKey(new AlgPolicy("SM4", new GenKeyParam(true, 3)), 128);
		assertNull(inCard.getKey());
		assertEquals(3, inCard.getKeyID());
		assertArrayEquals(data, jni.decrypt(cbc, inCard, jni.encrypt(cbc, inCard, data)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream form's output is decrypted by the byte-array form, so both must produce the
		// same layout.
		assertTrue(jni.encrypt(cbc, inCard, new ByteArrayInputStream(data), out, 7));
		assertArrayEquals(data, jni.decrypt(cbc, inCard, out.toByteArray()));

		AlgPolicy des = new AlgPolicy("DESede/CBC/PKCS5Padding", new IVParam(8));
		BjcaKey desKey = jni.genSymmKey(new AlgPolicy("DESede", new GenKeyParam(false)), 128);
		assertArrayEquals(data, je.decrypt(des, desKey, jni.encrypt(des, desKey, data)));
		AlgPolicy ecb = new AlgPolicy("SM4/ECB/NoPadding");
		BjcaKey sm4 = je.genSymmKey(new AlgPolicy("SM4"), 128);
		// ECB without padding is deterministic, so both providers must give equal ciphertexts for
		// two zero blocks.
		assertArrayEquals(je.encrypt(ecb, sm4, new byte[32]), jni.encrypt(ecb, sm4, new byte[32]));
		// The 28-byte data is not a multiple of the 16-byte SM4 block, which NoPadding refuses
		// with 11005001.
		assertCode("11005001", () -> jni.encrypt(ecb, sm4, data));
		// An SM4 key given only by type and the number 40 is refused with the same code.
		assertCode("11005001", () -> jni.encrypt(cbc, new BjcaKey("SM4", 40), data));
	}

	@Test
	public void keyPairsAtAnIndexSignAndDecrypt() throws Exception {
		GaiaProvider jni = jni();
		SCFJniHost host = SCFJniHost.getInstance();
		// The SM2 pair goes to index 70 and the RSA pair to 71 before the provider uses those
		// indices; the host is then released.
		long device = host.openDevice(1);
		assertTrue(host.importKeyPairToDevice(device, 70, 0x00022900, TestKeys.SM2.pub.getKey(), TestKeys.SM2.pri.getKey()));
		assertTrue(host.importKeyPairToDevice(device, 71, 0x00010000, TestKeys.RSA.pub.getKey(), TestKeys.RSA.pri.getKey()));
		SCFJniHost.Release();

		byte[] hash = je.hash(new AlgPolicy("SM3"), data);
		AlgPolicy sm2 = new AlgPolicy("SM3WithSM2");
		assertTrue(je.verifySignHashedData(sm2, hash,
				jni.signHashedData(sm2, hash, new BjcaKey(BjcaKey.SM2_PRV_KEY_ID, 70)), TestKeys.SM2.pub));
		assertTrue(jni.verifySignHashedData(sm2, hash, je.signHashedData(sm2, hash, TestKeys.SM2.pri),
				new BjcaKey(BjcaKey.SM2_PUB_KEY_ID, 70)));
		AlgPolicy rsa = new AlgPolicy("RSA/ECB/PKCS1PADDING");
		assertArrayEquals(data, jni.decrypt(rsa, new BjcaKey(BjcaKey.RSA_PRV_KEY_ID, 71), je.encrypt(rsa, TestKeys.RSA.pub, data)));
		// Index 72 has no key and 71 holds an RSA pair, so SM2 signing fails with 11002001 for
		// both.
		assertCode("11002001", () -> jni.signHashedData(sm2, hash, new BjcaKey(BjcaKey.SM2_PRV_KEY_ID, 72)));
		assertCode("11002001", () -> jni.signHashedData(sm2, hash, new BjcaKey(BjcaKey.SM2_PRV_KEY_ID, 71)));
		// Raw RSA private key bytes under an SM2 policy are refused with 11011002.
		assertCode("11011002", () -> jni.signHashedData(sm2, hash, TestKeys.RSA.pri));
	}
}
