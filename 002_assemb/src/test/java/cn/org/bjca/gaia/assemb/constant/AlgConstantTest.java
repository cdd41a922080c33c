/*
 * Checks AlgConstant's lookups between algorithm names and ASN.1 object identifiers in both
 * directions, its choice of PKCS#7 content-type OIDs and its algorithm-class checks, and that each
 * lookup rejects an unknown name or OID with code 11000003.
 */
package cn.org.bjca.gaia.assemb.constant;

import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;
import org.junit.Test;

import static cn.org.bjca.gaia.assemb.TestKeys.assertCode;
import static org.junit.Assert.*;

public class AlgConstantTest {

	@Test
	public void namesMapToTheirOidsAndBack() throws Exception {
		// Each row pairs a name with its OID, and the loop converts name to OID and OID back to
		// name, so an entry present in only one direction fails here. The two SM4 modes get
		// distinct OIDs: the ECB one is the CBC one with an extra arc.
		String[][] cases = { { "SM3", "1.2.156.10197.1.401" }, { "SHA1", "1.3.14.3.2.26" },
				{ "SHA256", "2.16.840.1.101.3.4.2.1" }, { "SM4/CBC/PKCS5Padding", "1.2.156.10197.1.104" },
				{ "SM4/ECB/PKCS5Padding", "1.2.156.10197.1.104.1" }, { "DESede/CBC/PKCS5Padding", "1.2.840.113549.3.7" } };
		for (String[] c : cases) {
			assertEquals(c[1], AlgConstant.convertAlgNameToOid(c[0]).getId());
			assertEquals(c[0], AlgConstant.convertOidToAlgName(new ASN1ObjectIdentifier(c[1])));
		}
		// SM2 has its own encryption-OID lookup, and converting that OID back must give the plain
		// name "SM2".
		assertEquals("SM2", AlgConstant.convertOidToAlgName(AlgConstant.convertAlgNameToEncryptOid("SM2")));
		assertEquals("1.2.156.10197.6.1.4.2.1", AlgConstant.convertAlgToPkcs7DataOid("SM3WithSM2").getId());
		assertEquals("1.2.156.10197.6.1.4.2.2", AlgConstant.convertAlgNameToPkcs7SignDataOid("SM3WithSM2").getId());
		assertEquals("1.2.156.10197.6.1.4.2.3", AlgConstant.convertAlgToEnvelopedDataOid("SM2").getId());
		// For RSA the enveloped-data type is the standard PKCS#7 envelopedData OID, while SM2 gets
		// the GM-specific one checked just above.
		assertEquals("1.2.840.113549.1.7.3", AlgConstant.convertAlgToEnvelopedDataOid("RSA/ECB/PKCS1PADDING").getId());
		// Converting a signature name to its hash name and back must give the original spelling,
		// mixed case included.
		assertEquals("SHA256WithRSA", AlgConstant.convertHashAlgToSignAlg(AlgConstant.convertSignAlgToHashAlg("SHA256WithRSA")));
		assertTrue(AlgConstant.checkEnvelopSymmEncDecAlg("SM4/ECB/PKCS5Padding"));
		assertFalse(AlgConstant.checkEnvelopSymmEncDecAlg("SM3"));
		// A signature algorithm name is not accepted as an asymmetric encryption algorithm, just
		// as a hash name is not a symmetric envelope algorithm.
		assertFalse(AlgConstant.checkAsymEncDecAlg("SM3WithSM2"));
	}

	@Test
	public void unknownNamesAndOidsThrow() {
		assertCode("11000003", () -> AlgConstant.convertOidToAlgName(new ASN1ObjectIdentifier("1.2.3")));
		assertCode("11000003", () -> AlgConstant.convertAlgNameToOid("MD5"));
		assertCode("11000003", () -> AlgConstant.convertAlgToPkcs7DataOid("ECDSA"));
		assertCode("11000003", () -> AlgConstant.convertSymmAlgToSymmKeyAlg("AES/CBC/PKCS5Padding"));
		assertCode("11000003", () -> AlgConstant.convertSignAlgToHashAlg("SM3"));
	}
}
