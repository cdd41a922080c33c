/*
 * Builds PKCS#7 signed data with Pkcs7Generator from a signature the provider computes separately,
 * then reads it back with BjcaPkcs7Sign and, for RSA, checks it with the CMS library's
 * CMSSignedData verifier. Each signature is made first, over either a content hash or the encoded
 * signed attributes. The generator only packages it with the certificate chain, optional CRLs and
 * an optional timestamp token, which goes in as the unauthenticated attribute. Every test gets a
 * fresh provider from Gaia.
 */
package cn.org.bjca.gaia.assemb.generator;

import cn.org.bjca.gaia.asn1.ASN1EncodableVector;
import cn.org.bjca.gaia.asn1.DEROctetString;
import cn.org.bjca.gaia.asn1.DERSet;
import cn.org.bjca.gaia.asn1.DERUTCTime;
import cn.org.bjca.gaia.asn1.cms.Attribute;
import cn.org.bjca.gaia.asn1.cms.CMSAttributes;
import cn.org.bjca.gaia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.org.bjca.gaia.asn1.x500.X500Name;
import cn.org.bjca.gaia.asn1.x509.Certificate;
import cn.org.bjca.gaia.assemb.TestKeys;
import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.cert.BjcaCert;
import cn.org.bjca.gaia.assemb.constant.AttributeEnum;
import cn.org.bjca.gaia.assemb.enums.ProviderEnum;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.SM3Param;
import cn.org.bjca.gaia.assemb.security.Gaia;
import cn.org.bjca.gaia.assemb.structure.BjcaPkcs7Sign;
import cn.org.bjca.gaia.assemb.util.TimeStampUtil;
import cn.org.bjca.gaia.cert.X509CertificateHolder;
import cn.org.bjca.gaia.cert.X509v2CRLBuilder;
import cn.org.bjca.gaia.cert.jcajce.JcaX509CRLConverter;
import cn.org.bjca.gaia.cms.CMSProcessableByteArray;
import cn.org.bjca.gaia.cms.CMSSignedData;
import cn.org.bjca.gaia.cms.SignerInformation;
import cn.org.bjca.gaia.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import cn.org.bjca.gaia.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import java.security.cert.CRL;
import java.security.cert.X509CRL;
import java.util.Date;

import static cn.org.bjca.gaia.assemb.TestKeys.assertCode;
import static org.junit.Assert.*;

public class Pkcs7GeneratorTest {

	private final byte[] content = "signed content".getBytes();

	private GaiaProvider provider() throws Exception {
		return Gaia.getInstance(ProviderEnum.BJCA_JE_PROVIDER);
	}

	/**
	 * The chain holds only the signer's own certificate.
	 */
	private static Certificate[] chain(TestKeys k) {
		return new Certificate[] { Certificate.getInstance(k.cert) };
	}

	/**
	 * Builds a one-entry CRL (serial 10, reason code 0) issued by "CN=Test RSA" and signed
	 * SHA256withRSA with the RSA test key through TestKeys.BC. It is used only to check that the
	 * generator embeds CRLs.
	 */
	private static CRL[] crl(TestKeys k) throws Exception {
		X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test RSA"), new Date());
		builder.addCRLEntry(java.math.BigInteger.TEN, new Date(), 0);
		X509CRL crl = new JcaX509CRLConverter().setProvider(TestKeys.BC).getCRL(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(TestKeys.BC).build(k.keyPair.getPrivate())));
		return new CRL[] { crl };
	}

	/**
	 * Issues a timestamp token over the SHA-256 digest of content. It asks for the certificate in
	 * the request and signs with the RSA test key, and its bytes become the unauthenticated
	 * attribute.
	 */
	private byte[] timestampToken() throws Exception {
		TimeStampUtil util = new TimeStampUtil(provider());
		return util.createTsResp(new AlgPolicy("SHA256WithRSA"), TestKeys.RSA.pri,
				util.createTsReq(new AlgPolicy("SHA256"), content, true), TestKeys.RSA.certBase64());
	}

	@Test
	public void sm2SignedDataCarriesContentCertAndSignature() throws Exception {
		GaiaProvider p = provider();
		TestKeys k = TestKeys.SM2;
		AlgPolicy sm2 = new AlgPolicy("SM3WithSM2");
		// For SM3WithSM2 the hash policy carries the signer's public key through SM3Param.
		// Verification below must therefore hash with the key taken from the parsed certificate to
		// get the same digest.
		byte[] sig = p.signHashedData(sm2, p.hash(new AlgPolicy("SM3", new SM3Param(k.pub.getKey())), content), k.pri);
		byte[] ts = timestampToken();
		byte[] p7 = new Pkcs7Generator().getSm2Pkcs7Encoded(sm2, chain(k), null, sig, content, AttributeEnum.TIMESTAMP_TOKEN, ts);

		BjcaPkcs7Sign parsed = new BjcaPkcs7Sign(p7);
		assertArrayEquals(content, parsed.getOriData());
		assertArrayEquals(k.cert, parsed.getSignCert());
		assertEquals("SM3", parsed.getHashAlg());
		assertArrayEquals(ts, parsed.getUnauthenticatedAttributeValue());
		BjcaCert cert = new BjcaCert(parsed.getSignCert());
		byte[] hash = p.hash(new AlgPolicy("SM3", new SM3Param(cert.getPublicKeyData())), parsed.getOriData());
		assertTrue(p.verifySignHashedData(sm2, hash, parsed.getSignValue(), cert.getPublicKey()));

		// Passing null for content, attribute type and attribute value gives a detached structure
		// with no original data and no unauthenticated attribute, while the signature value is
		// kept byte for byte.
		BjcaPkcs7Sign detached = new BjcaPkcs7Sign(new Pkcs7Generator().getEncoded(sm2, chain(k), null, sig, null, null, null));
		assertNull(detached.getOriData());
		assertNull(detached.getUnauthenticatedAttributeValue());
		assertArrayEquals(sig, detached.getSignValue());
		// Bytes that are not a PKCS#7 structure fail with code 11008003.
		assertCode("11008003", () -> new BjcaPkcs7Sign(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void rsaSignedDataVerifiesWithCmsSignedData() throws Exception {
		GaiaProvider p = provider();
		TestKeys k = TestKeys.RSA;
		AlgPolicy rsa = new AlgPolicy("SHA256WithRSA");
		byte[] sig = p.signHashedData(rsa, p.hash(new AlgPolicy("SHA256"), content), k.pri);
		byte[] p7 = new Pkcs7Generator().getEncoded(rsa, chain(k), crl(k), sig, content, AttributeEnum.TIMESTAMP_TOKEN,
				timestampToken());
		CMSSignedData signedData = new CMSSignedData(p7);
		// getMatches(null) selects every CRL, so exactly the one built by crl(k) must be present.
		assertEquals(1, signedData.getCRLs().getMatches(null).size());
		verify(signedData);
		assertEquals("SHA256", new BjcaPkcs7Sign(p7).getHashAlg());
	}

	@Test
	public void signedAttributesAreSignedAndRead() throws Exception {
		GaiaProvider p = provider();
		// Milliseconds are dropped because UTCTime holds whole seconds. For example, 1712345678901
		// becomes 1712345678000, which still compares equal after the round trip.
		Date signingTime = new Date(System.currentTimeMillis() / 1000 * 1000);
		for (Object[] c : new Object[][] { { "SHA256WithRSA", TestKeys.RSA }, { "SM3WithSM2", TestKeys.SM2 } }) {
			AlgPolicy policy = new AlgPolicy((String) c[0]);
			TestKeys k = (TestKeys) c[1];
			boolean sm2 = k == TestKeys.SM2;
			byte[] contentHash = p.hash(new AlgPolicy(sm2 ? "SM3" : "SHA256"), content);
			ASN1EncodableVector attrs = new ASN1EncodableVector();
			// contentType, signingTime and messageDigest make up the attribute set that CMS
			// verifiers expect whenever signed attributes are present.
			attrs.add(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.data)));
			attrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(signingTime))));
			attrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(contentHash))));
			AlgPolicy hashPolicy = new AlgPolicy(sm2 ? "SM3" : "SHA256", sm2 ? new SM3Param(k.pub.getKey()) : null);
			// The signature covers the DER SET encoding of the attributes, not the content itself,
			// as CMS requires when signed attributes exist.
			byte[] sig = p.signHashedData(policy, p.hash(hashPolicy, new DERSet(attrs).getEncoded()), k.pri);
			// No content is embedded, so getOriData is null and the content digest is read back
			// from the messageDigest attribute.
			byte[] p7 = new Pkcs7Generator().getAttributeEncoded(policy, chain(k), null, sig, attrs, null, null);

			BjcaPkcs7Sign parsed = new BjcaPkcs7Sign(p7);
			assertNull(parsed.getOriData());
			assertArrayEquals(contentHash, parsed.getAttributeSignHash());
			assertEquals(signingTime, parsed.getAttributeSignTime());
			if (!sm2) {
				// Only the RSA case goes through CMSSignedData, with the content supplied
				// separately as detached data.
				verify(new CMSSignedData(new CMSProcessableByteArray(content), p7));
			}
		}
	}

	/**
	 * Checks only the first signer, and always against the RSA certificate, so callers must pass
	 * RSA-signed data.
	 */
	private static void verify(CMSSignedData signedData) throws Exception {
		SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TestKeys.BC)
				.build(new X509CertificateHolder(TestKeys.RSA.cert))));
	}
}
