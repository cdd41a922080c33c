/*
 * Checks that DEROctetStringForBigFile encodes raw bytes and an ASN.1 object exactly as
 * DEROctetString does, by comparing the two encoded byte arrays.
 */
package cn.org.bjca.gaia.asn1;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class DEROctetStringForBigFileTest {

	@Test
	public void heldContentEncodesAsAnOctetString() throws Exception {
		byte[] content = { 1, 2, 3 };
		assertArrayEquals(new DEROctetString(content).getEncoded(), new DEROctetStringForBigFile(content).getEncoded());
		ASN1Integer five = new ASN1Integer(5);
		assertArrayEquals(new DEROctetString(five).getEncoded(), new DEROctetStringForBigFile(five).getEncoded());
	}
}
