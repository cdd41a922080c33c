/*
 * Creates timestamp requests and responses with TimeStampUtil and checks them both through its own
 * verify and parse methods and through the CMS library's TimeStampRequest, TimeStampResponse and
 * TimeStampToken. A request is built from the data or from a precomputed hash, and a response
 * signs it with a given key and certificate. The verify methods return integers: 1 when everything
 * matches, -2 for a digest mismatch, -1 for a signer mismatch, and -3 or -4 for the out-of-range
 * times tested below. Misuse throws with the 1101400x codes.
 */
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.assemb.TestKeys;
import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.enums.ProviderEnum;
import cn.org.bjca.gaia.assemb.generator.TsReqGenerator;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.security.Gaia;
import cn.org.bjca.gaia.assemb.structure.BjcaTimeStamp;
import cn.org.bjca.gaia.cert.X509CertificateHolder;
import cn.org.bjca.gaia.cms.CMSSignedData;
import cn.org.bjca.gaia.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import cn.org.bjca.gaia.tsp.TSPAlgorithms;
import cn.org.bjca.gaia.tsp.TimeStampRequest;
import cn.org.bjca.gaia.tsp.TimeStampResponse;
import cn.org.bjca.gaia.tsp.TimeStampToken;
import org.junit.Test;

import java.util.Date;

import static cn.org.bjca.gaia.assemb.TestKeys.assertCode;
import static org.junit.Assert.*;

public class TimeStampUtilTest {

	private final byte[] data = "data to be timestamped".getBytes();

	private GaiaProvider provider() throws Exception {
		return Gaia.getInstance(ProviderEnum.BJCA_JE_PROVIDER);
	}

	@Test
	public void sm3TimestampIssuesParsesAndVerifies() throws Exception {
		TimeStampUtil util = new TimeStampUtil(provider());
		byte[] req = util.createTsReq(new AlgPolicy("SM3"), data, true);
		// TsReqGenerator turns the request bytes back into the library's TimeStampRequest, so its
		// imprint algorithm, nonce and certReq flag can be read.
		TimeStampRequest request = new TsReqGenerator().convertReqToStandardReq(req);
		assertEquals(TSPAlgorithms.SM3, request.getMessageImprintAlgOID());
		// certReq follows the third createTsReq argument, and this request carries no nonce.
		assertNull(request.getNonce());
		assertTrue(request.getCertReq());

		byte[] ts = util.createTsResp(new AlgPolicy("SM3WithSM2"), TestKeys.SM2.pri, req, TestKeys.SM2.certBase64());
		// Null is passed as the certificate argument; the original data gives 1, and different
		// data gives -2.
		assertEquals(1, util.verifyTs(data, ts, null));
		assertEquals(-2, util.verifyTs("other data".getBytes(), ts, null));
		byte[] hash = provider().hash(new AlgPolicy("SM3"), data);
		// verifyTsByHash takes the plain SM3 digest of the data, without SM3Param, and gives the
		// same result.
		assertEquals(1, util.verifyTsByHash(hash, ts, null));

		BjcaTimeStamp parsed = util.parseTsStructure(ts);
		assertEquals("SM3", parsed.getHashAlg());
		assertArrayEquals(hash, parsed.getHashFromTst());
		assertArrayEquals(TestKeys.SM2.cert, parsed.getSignCert());
		// The response is issued during the test, so its signing time must be within a minute of
		// now.
		assertTrue(Math.abs(parsed.getSignTime().getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void rsaTimestampValidatesWithTimeStampToken() throws Exception {
		TimeStampUtil util = new TimeStampUtil(provider());
		byte[] req = util.createTsReq(new AlgPolicy("SHA256"), data, true);
		byte[] ts = util.createTsResp(new AlgPolicy("SHA256WithRSA"), TestKeys.RSA.pri, req, TestKeys.RSA.certBase64());
		assertEquals(1, util.verifyTs(data, ts, null));

		TimeStampToken token = new TimeStampToken(new CMSSignedData(ts));
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TestKeys.BC)
				.build(new X509CertificateHolder(TestKeys.RSA.cert)));
		assertArrayEquals(provider().hash(new AlgPolicy("SHA256"), data), token.getTimeStampInfo().getMessageImprintDigest());
		// Whatever nonce the request holds, including none, must be echoed unchanged in the token.
		assertEquals(new TimeStampRequest(req).getNonce(), token.getTimeStampInfo().getNonce());
		byte[] again = util.createTsResp(new AlgPolicy("SHA256WithRSA"), TestKeys.RSA.pri, req, TestKeys.RSA.certBase64());
		// Two responses to the same request must get different serial numbers.
		assertNotEquals(token.getTimeStampInfo().getSerialNumber(),
				new TimeStampToken(new CMSSignedData(again)).getTimeStampInfo().getSerialNumber());
	}

	@Test
	public void cmsResponsesVerifyByDataAndByHash() throws Exception {
		TimeStampUtil util = new TimeStampUtil(provider());
		byte[] hash = provider().hash(new AlgPolicy("SHA1"), data);
		// This is a hash-based request with certReq false; the SHA-1 digest is 20 bytes.
		byte[] req = util.createTsReqByHash(new AlgPolicy("SHA1"), hash, false);
		byte[] resp = util.createTsRespCMS(new AlgPolicy("SHA1WithRSA"), TestKeys.RSA.pri, req, TestKeys.RSA.certBase64());
		// createTsRespCMS returns a full TimeStampResponse, and status 0 means the request was
		// granted.
		assertEquals(0, new TimeStampResponse(resp).getStatus());
		assertEquals(1, util.verifyCMSTs(data, resp, TestKeys.RSA.certBase64()));
		assertEquals(1, util.verifyCMSTsByHash(hash, resp, TestKeys.RSA.certBase64()));
		// A zero-filled 20-byte array differs from the real digest, so the result is -2.
		assertEquals(-2, util.verifyCMSTsByHash(new byte[20], resp, TestKeys.RSA.certBase64()));
		// Unlike verifyTs, the CMS variant fails with 11014004 when the certificate is null.
		assertCode("11014004", () -> util.verifyCMSTs(data, resp, null));
	}

	@Test
	public void wrongSignerAndTimesOutsideTheCertificate() throws Exception {
		TimeStampUtil util = new TimeStampUtil(provider());
		AlgPolicy sm2 = new AlgPolicy("SM3WithSM2");
		byte[] req = util.createTsReq(new AlgPolicy("SM3"), data, true);
		String cert = TestKeys.SM2.certBase64();
		// A response signed with SM2_OTHER's key but carrying SM2's certificate gives -1.
		assertEquals(-1, util.verifyTs(data, util.createTsResp(sm2, TestKeys.SM2_OTHER.pri, req, cert), null));
		byte[] selfSigned = util.createTsResp(sm2, TestKeys.SM2_OTHER.pri, req, TestKeys.SM2_OTHER.certBase64());
		// A consistent response from the other key, checked against SM2's certificate, also gives
		// -1, whether verified by data or by hash.
		assertEquals(-1, util.verifyTs(data, selfSigned, cert));
		assertEquals(-1, util.verifyTsByHash(provider().hash(new AlgPolicy("SM3"), data), selfSigned, cert));
		// With the extra Date argument set two days back the result is -3, and set 400 days ahead
		// it is -4.
		assertEquals(-3, util.verifyTs(data, util.createTsResp(sm2, TestKeys.SM2.pri, req, cert, TestKeys.daysFromNow(-2)), null));
		assertEquals(-4, util.verifyTs(data, util.createTsResp(sm2, TestKeys.SM2.pri, req, cert, TestKeys.daysFromNow(400)), null));
	}

	@Test
	public void unsupportedAlgorithmsAndMismatchesThrow() throws Exception {
		TimeStampUtil util = new TimeStampUtil(provider());
		// SHA512 and MD5 are rejected for requests with 11014001, while SM3, SHA256 and SHA1 are
		// accepted elsewhere in this class.
		assertCode("11014001", () -> util.createTsReq(new AlgPolicy("SHA512"), data, true));
		assertCode("11014001", () -> util.createTsReqByHash(new AlgPolicy("MD5"), new byte[16], true));
		byte[] sm3Req = util.createTsReq(new AlgPolicy("SM3"), data, true);
		// An SM3 request cannot be answered with SHA256WithRSA, and the bare name "SM2" is refused
		// likewise; both fail with 11014002.
		assertCode("11014002", () -> util.createTsResp(new AlgPolicy("SHA256WithRSA"), TestKeys.RSA.pri, sm3Req,
				TestKeys.RSA.certBase64(), new Date()));
		assertCode("11014002", () -> util.createTsResp(new AlgPolicy("SM2"), TestKeys.SM2.pri, sm3Req,
				TestKeys.SM2.certBase64()));
		// An empty SEQUENCE is not a timestamp and fails parsing with 11014003.
		assertCode("11014003", () -> util.parseTsStructure(new byte[] { 0x30, 0x00 }));
	}
}
