/*
 * Converts raw SM2 ciphertexts and raw signatures to DER with Sm2CipherUtil, and proves the
 * results usable by having JeProvider decrypt or verify them. The ciphertext comes straight from
 * the library's SM2Engine and is rearranged into each input layout the utility accepts.
 */
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.asn1.ASN1Integer;
import cn.org.bjca.gaia.asn1.ASN1Sequence;
import cn.org.bjca.gaia.assemb.TestKeys;
import cn.org.bjca.gaia.assemb.base.JeProvider;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.structure.SM2Cipher;
import cn.org.bjca.gaia.crypto.engines.SM2Engine;
import cn.org.bjca.gaia.crypto.params.ParametersWithRandom;
import cn.org.bjca.gaia.crypto.util.PublicKeyFactory;
import cn.org.bjca.gaia.util.BigIntegers;
import org.junit.Test;

import java.security.SecureRandom;
import java.util.Arrays;

import static org.junit.Assert.*;

public class Sm2CipherUtilTest {

	private final byte[] data = "raw SM2 forms".getBytes();

	/**
	 * C1 (04 || x || y) || C2 || C3 from the SM2 engine.
	 */
	private byte[] rawCiphertext() throws Exception {
		SM2Engine engine = new SM2Engine();
		engine.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(TestKeys.SM2.keyPair.getPublic().getEncoded()),
				new SecureRandom()));
		return engine.processBlock(data, 0, data.length);
	}

	private byte[] decrypt(byte[] der) throws Exception {
		// Constructing SM2Cipher first checks that the bytes parse as the SM2 cipher structure;
		// the instance itself is discarded.
		new SM2Cipher(der);
		return JeProvider.getInstance().decrypt(new AlgPolicy("SM2"), TestKeys.SM2.pri, der);
	}

	@Test
	public void rawCiphertextsBecomeDerTheProviderDecrypts() throws Exception {
		byte[] raw = rawCiphertext();
		int n = raw.length;
		// Dropping the leading 04 byte leaves x, y, C2 and C3 back to back, which is the layout
		// buildC1C2C3ToSm2Cipher takes.
		assertArrayEquals(data, decrypt(Sm2CipherUtil.buildC1C2C3ToSm2Cipher(Arrays.copyOfRange(raw, 1, n))));

		// raw is 1 + 32 + 32 + C2 + 32 bytes long, so C2 is n - 97 bytes. For the 13-byte message
		// n is 110 and the buffer is 0xA4 + 13 = 177 bytes. x goes at 0x20, y at 0x60, C3 at 0x80,
		// the C2 length at 0xA0 and C2 from 0xA4, with every other byte zero.
		byte[] gmt0018 = new byte[0xA4 + n - 97];
		System.arraycopy(raw, 1, gmt0018, 0x20, 32);
		System.arraycopy(raw, 33, gmt0018, 0x60, 32);
		System.arraycopy(raw, n - 32, gmt0018, 0x80, 32);
		gmt0018[0xA0] = (byte) (n - 97);
		System.arraycopy(raw, 65, gmt0018, 0xA4, n - 97);
		assertArrayEquals(data, decrypt(Sm2CipherUtil.sm2Cipher0018ToDer(gmt0018).getEncoded()));
	}

	@Test
	public void rawSignatureBecomesDerTheProviderVerifies() throws Exception {
		JeProvider provider = JeProvider.getInstance();
		AlgPolicy sm2 = new AlgPolicy("SM3WithSM2");
		byte[] hash = provider.hash(new AlgPolicy("SM3"), data);
		ASN1Sequence der = ASN1Sequence.getInstance(provider.signHashedData(sm2, hash, TestKeys.SM2.pri));
		// r and s become fixed 32-byte unsigned values, left-padded or stripped of the DER sign
		// byte, which is the raw form sm2SignDataToDer takes.
		byte[] r = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(der.getObjectAt(0)).getValue());
		byte[] s = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(der.getObjectAt(1)).getValue());
		assertTrue(provider.verifySignHashedData(sm2, hash, Sm2CipherUtil.sm2SignDataToDer(r, s), TestKeys.SM2.pub));
	}
}
