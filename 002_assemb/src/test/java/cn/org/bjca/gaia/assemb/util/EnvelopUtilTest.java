/*
 * Exercises EnvelopUtil's digital envelopes. A symmetric key encrypts the data, the recipient's
 * SM2 or RSA public key from a certificate encrypts that key, and decodeEnvelop reverses both
 * steps with the private key. The tests cover in-memory and stream-to-file envelopes, envelopes
 * built concurrently, SM2 key-pair envelopes in each argument form with their EncryptedValue
 * conversion, and CA private-key envelopes split into their encrypted parts. Every EnvelopUtil is
 * given a fresh provider from Gaia.
 */
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.asn1.ASN1Set;
import cn.org.bjca.gaia.asn1.DERBitString;
import cn.org.bjca.gaia.asn1.DERNull;
import cn.org.bjca.gaia.asn1.cms.ContentInfo;
import cn.org.bjca.gaia.asn1.cms.EncryptedContentInfo;
import cn.org.bjca.gaia.asn1.cms.EnvelopedData;
import cn.org.bjca.gaia.asn1.crmf.EncryptedValue;
import cn.org.bjca.gaia.asn1.gm.GMObjectIdentifiers;
import cn.org.bjca.gaia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.org.bjca.gaia.asn1.x509.AlgorithmIdentifier;
import cn.org.bjca.gaia.assemb.TestKeys;
import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.constant.AlgConstant;
import cn.org.bjca.gaia.assemb.enums.ProviderEnum;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.param.BjcaKeyPair;
import cn.org.bjca.gaia.assemb.param.GenKeyParam;
import cn.org.bjca.gaia.assemb.param.IVParam;
import cn.org.bjca.gaia.assemb.param.SymmCipherParam;
import cn.org.bjca.gaia.assemb.security.Gaia;
import cn.org.bjca.gaia.assemb.structure.BjcaEnvelop;
import cn.org.bjca.gaia.assemb.structure.Sm2EnvelopedKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static cn.org.bjca.gaia.assemb.TestKeys.assertCode;
import static org.junit.Assert.*;

public class EnvelopUtilTest {

	/**
	 * TemporaryFolder creates the files that streamEnvelop writes and removes them after each
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final byte[] data = "the content of the envelope".getBytes();

	private GaiaProvider provider() throws Exception {
		return Gaia.getInstance(ProviderEnum.BJCA_JE_PROVIDER);
	}

	/**
	 * Builds a symmetric policy whose IV length and key size follow the name. SM4 gets a 16-byte
	 * IV and a 128-bit key; anything else, here DESede, gets an 8-byte IV and a 192-bit key.
	 * GenKeyParam(false) is passed as is.
	 */
	private static AlgPolicy symm(String policy) {
		return new AlgPolicy(policy, new SymmCipherParam(new IVParam(policy.startsWith("SM4") ? 16 : 8),
				new GenKeyParam(false), policy.startsWith("SM4") ? 128 : 192));
	}

	@Test
	public void envelopesOpenForEachAlgorithm() throws Exception {
		EnvelopUtil util = new EnvelopUtil(provider());
		// Two key-encryption algorithms times three content algorithms give six envelopes, each
		// opened with the matching private key.
		for (Object[] asym : new Object[][] { { "SM2", TestKeys.SM2 }, { "RSA/ECB/PKCS1PADDING", TestKeys.RSA } }) {
			TestKeys k = (TestKeys) asym[1];
			for (String policy : new String[] { "SM4/CBC/PKCS5Padding", "SM4/ECB/PKCS5Padding", "DESede/CBC/PKCS5Padding" }) {
				byte[] envelop = util.encodeEnvelop(new AlgPolicy((String) asym[0]), symm(policy), k.certBase64(), data);
				assertArrayEquals(policy, data, util.decodeEnvelop(k.pri, envelop));
				EnvelopedData parsed = EnvelopedData.getInstance(ContentInfo.getInstance(envelop).getContent());
				// One certificate was supplied, so exactly one recipient must appear.
				assertEquals(1, parsed.getRecipientInfos().size());
				assertEquals(policy, util.parseEnvelopStructure(envelop).getContentEncryptionAlgorithm());
			}
		}
		byte[] sm2Envelop = util.encodeEnvelop(new AlgPolicy("SM2"), symm("SM4/CBC/PKCS5Padding"), TestKeys.SM2.certBase64(), data);
		// SM2 envelopes carry the GM enveloped-data content type, not the PKCS#7 one.
		assertEquals(GMObjectIdentifiers.OID_CN_SM2_P7_EnvelopedData, ContentInfo.getInstance(sm2Envelop).getContentType());
		// Opening with a different SM2 private key must fail with 11013002 rather than return
		// wrong data.
		assertCode("11013002", () -> util.decodeEnvelop(TestKeys.SM2_OTHER.pri, sm2Envelop));
		// AES is not an accepted content algorithm, and a policy without SymmCipherParam lacks the
		// IV and key settings. Both fail with 11013001.
		assertCode("11013001", () -> util.encodeEnvelop(new AlgPolicy("SM2"), symm("AES/CBC/PKCS5Padding"),
				TestKeys.SM2.certBase64(), data));
		assertCode("11013001", () -> util.encodeEnvelop(new AlgPolicy("SM2"), new AlgPolicy("SM4/CBC/PKCS5Padding"),
				TestKeys.SM2.certBase64(), data));
	}

	@Test
	public void sm4CbcOidWithoutIvOpensAsEcb() throws Exception {
		EnvelopUtil util = new EnvelopUtil(provider());
		byte[] ecb = util.encodeEnvelop(new AlgPolicy("SM2"), symm("SM4/ECB/PKCS5Padding"), TestKeys.SM2.certBase64(), data);
		ContentInfo info = ContentInfo.getInstance(ecb);
		EnvelopedData env = EnvelopedData.getInstance(info.getContent());
		EncryptedContentInfo content = env.getEncryptedContentInfo();
		// Rebuilds the ECB envelope with its algorithm identifier replaced by the SM4 CBC OID with
		// no parameters, keeping the recipient info and ciphertext. Decoding must still recover
		// the data, so a CBC OID without an IV is decrypted as ECB.
		byte[] noIv = new ContentInfo(info.getContentType(), new EnvelopedData(null, env.getRecipientInfos(),
				new EncryptedContentInfo(content.getContentType(), new AlgorithmIdentifier(AlgConstant.SM4_CBC_OID),
						content.getEncryptedContent()), (ASN1Set) null)).getEncoded();
		assertArrayEquals(data, util.decodeEnvelop(TestKeys.SM2.pri, noIv));
	}

	@Test
	public void streamedEnvelopesOpenAndParse() throws Exception {
		EnvelopUtil util = new EnvelopUtil(provider());
		// Random(size) is seeded by the length, so each run gets the same input; 100 and 5000
		// bytes give one short and one multi-block message.
		for (int size : new int[] { 100, 5000 }) {
			byte[] input = new byte[size];
			new Random(size).nextBytes(input);
			AlgPolicy policy = symm("SM4/CBC/PKCS5Padding");
			byte[] envelop = streamEnvelop(util, policy, input);
			assertArrayEquals(input, util.decodeEnvelop(TestKeys.SM2.pri, envelop));
			BjcaEnvelop parsed = util.parseEnvelopStructure(envelop);
			assertEquals("SM2", parsed.getKeyEncryptionAlgorithm());
			// The IV stored in the envelope must be the one generated into the policy's
			// SymmCipherParam.
			assertArrayEquals(((SymmCipherParam) policy.getParam()).getIvParam().getIv(), parsed.getIv());
			// PKCS5 padding always adds 1 to 16 bytes, so 100 bytes become 112 and 5000 become
			// 5008.
			assertEquals((size / 16 + 1) * 16, parsed.getEncryptedContent().length);
			EnvelopedData bc = EnvelopedData.getInstance(ContentInfo.getInstance(envelop).getContent());
			// The streamed output, length encodings included, must parse to the same ciphertext
			// with the ASN.1 library's EnvelopedData.
			assertArrayEquals(parsed.getEncryptedContent(), bc.getEncryptedContentInfo().getEncryptedContent().getOctets());
		}
	}

	@Test
	public void concurrentStreamedEnvelopesKeepTheirContent() throws Exception {
		// Two 1 MiB (1 << 20 bytes) inputs are enveloped at once on a two-thread pool, each task
		// with its own EnvelopUtil and provider. Data crossing between threads would show up as a
		// mismatch when decoding.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<byte[]>> envelops = new ArrayList<>();
		byte[][] inputs = new byte[2][1 << 20];
		for (byte[] input : inputs) {
			// envelops.size() is read before the add, so the seeds are 0 and 1 and the two inputs
			// differ.
			new Random(envelops.size()).nextBytes(input);
			envelops.add(pool.submit(() -> streamEnvelop(new EnvelopUtil(provider()), symm("SM4/CBC/PKCS5Padding"), input)));
		}
		// shutdown still lets both submitted tasks finish; get() below waits for each one and
		// rethrows any failure from its task.
		pool.shutdown();
		for (int i = 0; i < inputs.length; i++) {
			assertArrayEquals(inputs[i], new EnvelopUtil(provider()).decodeEnvelop(TestKeys.SM2.pri, envelops.get(i).get()));
		}
	}

	/**
	 * Each call writes to a new temporary file. The try block closes the stream before the file is
	 * read back, so the whole envelope is on disk.
	 */
	private byte[] streamEnvelop(EnvelopUtil util, AlgPolicy policy, byte[] input) throws Exception {
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			util.encodeEnvelop(new AlgPolicy("SM2"), policy, new ByteArrayInputStream(input), out, TestKeys.SM2.certBase64());
		}
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void sm2EnvelopedKeysRoundTripInEveryForm() throws Exception {
		EnvelopUtil util = new EnvelopUtil(provider());
		TestKeys protectedKey = TestKeys.SM2, encKey = TestKeys.SM2_OTHER;
		KeyPair pair = protectedKey.keyPair;

		// In the KeyPair form the protected pair comes first and the encrypting public key second.
		// Opening with a JCA private key returns a JCA KeyPair.
		KeyPair opened = util.decodeSM2EnvelopedKey(util.sm2EnvelopedKey(pair, encKey.keyPair.getPublic()),
				encKey.keyPair.getPrivate());
		assertArrayEquals(protectedKey.pri.getKey(), KeyPairUtil.convertSm2Prikey(opened.getPrivate()).getKey());
		assertArrayEquals(pair.getPublic().getEncoded(), opened.getPublic().getEncoded());

		// With BjcaKeyPair and BjcaKey arguments, the envelope opens to a BjcaKeyPair whose raw
		// key bytes match the originals.
		byte[] enveloped = util.sm2EnvelopedKey(new BjcaKeyPair(protectedKey.pub, protectedKey.pri), encKey.pub);
		BjcaKeyPair keyPair = util.decodeSM2EnvelopedKey(enveloped, encKey.pri);
		assertArrayEquals(protectedKey.pri.getKey(), keyPair.getPrivateKey().getKey());
		assertArrayEquals(protectedKey.pub.getKey(), keyPair.getPublicKey().getKey());

		// In the two-key forms the encrypting public key comes first and the protected private key
		// second. The public half is still recovered, as the asserts below show.
		assertArrayEquals(protectedKey.pri.getKey(), util.decodeSM2EnvelopedKey(
				util.sm2EnvelopedKey(encKey.keyPair.getPublic(), pair.getPrivate()), encKey.pri).getPrivateKey().getKey());
		BjcaKeyPair fromTwoKeys = util.decodeSM2EnvelopedKey(util.sm2EnvelopedKey(encKey.pub, protectedKey.pri), encKey.pri);
		assertArrayEquals(protectedKey.pri.getKey(), fromTwoKeys.getPrivateKey().getKey());
		assertArrayEquals(protectedKey.pub.getKey(), fromTwoKeys.getPublicKey().getKey());

		// The EncryptedValue holds the same data under the sm2encrypt key algorithm. Converting it
		// back needs the protected public key, as raw bytes or as a JCA key, and must reproduce
		// the original encoding exactly.
		EncryptedValue value = EnvelopUtil.sm2EnvelopedKeyToEncryptedValue(enveloped);
		assertEquals(GMObjectIdentifiers.sm2encrypt, value.getKeyAlg().getAlgorithm());
		assertArrayEquals(enveloped, EnvelopUtil.encryptedValueToSm2EnvelopedKey(value.getEncoded(), protectedKey.pub.getKey()).getEncoded());
		assertArrayEquals(enveloped, EnvelopUtil.encryptedValueToSm2EnvelopedKey(value.getEncoded(), pair.getPublic()).getEncoded());

		// The same value relabelled with the RSA key algorithm is refused with 11013007.
		EncryptedValue rsaValue = new EncryptedValue(null, value.getSymmAlg(), value.getEncSymmKey(),
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), null, value.getEncValue());
		assertCode("11013007", () -> EnvelopUtil.encryptedValueToSm2EnvelopedKey(rsaValue.getEncoded(), protectedKey.pub.getKey()));
		Sm2EnvelopedKey parsed = new Sm2EnvelopedKey(enveloped);
		// Swapping the symmetric algorithm identifier for SM4 CBC with a NULL parameter is refused
		// with the same code.
		byte[] cbc = new Sm2EnvelopedKey(new AlgorithmIdentifier(GMObjectIdentifiers.sms4_cbc, DERNull.INSTANCE),
				parsed.getSymEncryptedKey(), parsed.getSm2PublicKey(), parsed.getSm2EncPrivateKey()).getEncoded();
		assertCode("11013007", () -> util.decodeSM2EnvelopedKey(cbc, encKey.pri));
		// A BIT STRING in place of the enveloped-key structure fails to parse with 11013006.
		assertCode("11013006", () -> util.decodeSM2EnvelopedKey(new DERBitString(new byte[3]).getEncoded(), encKey.pri));
	}

	@Test
	public void caPrivateKeyEnvelopesDecryptToTheKey() throws Exception {
		GaiaProvider provider = provider();
		EnvelopUtil util = new EnvelopUtil(provider);
		TestKeys rsa = TestKeys.RSA;
		// In the RSA CA envelope, parts[1] is a session key encrypted with RSA PKCS#1 to the given
		// public key. parts[0] is the private key encrypted under that session key with DESede CBC
		// and IV 00 01 through 07.
		byte[] rsaEnvelop = util.genCARsaPriKeyEnvelop(rsa.pub, rsa.pri);
		byte[][] parts = util.parseCARsaPriKeyEnvelop(rsaEnvelop);
		byte[] sessionKey = provider.decrypt(new AlgPolicy("RSA/ECB/PKCS1PADDING"), rsa.pri, parts[1]);
		assertArrayEquals(rsa.pri.getKey(), provider.decrypt(new AlgPolicy("DESede/CBC/PKCS5Padding",
				new IVParam(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 })), new BjcaKey("DESede", sessionKey), parts[0]));
		byte[] fromBytes = util.genCARsaPriKeyEnvelop(rsa.pub, rsa.pri.getKey());
		// Dropping the last byte leaves an envelope that cannot be parsed, which fails with
		// 11013002.
		assertCode("11013002", () -> util.parseCARsaPriKeyEnvelop(Arrays.copyOf(fromBytes, fromBytes.length - 1)));

		TestKeys sm2 = TestKeys.SM2, enc = TestKeys.SM2_OTHER;
		// In the SM2 CA envelope, parts[1] is an SM4 key encrypted with SM2 to enc's public key.
		// parts[0] is the SM2 private key under that SM4 key in ECB mode with no padding.
		byte[][] sm2Parts = util.parseCASm2PriKeyEnvelop(util.genCASM2PriKeyEnvelop(enc.pub, sm2.pri));
		byte[] sm4Key = provider.decrypt(new AlgPolicy("SM2"), enc.pri, sm2Parts[1]);
		assertArrayEquals(sm2.pri.getKey(), provider.decrypt(new AlgPolicy("SM4/ECB/NoPadding"),
				new BjcaKey("SM4", sm4Key), sm2Parts[0]));
	}
}
