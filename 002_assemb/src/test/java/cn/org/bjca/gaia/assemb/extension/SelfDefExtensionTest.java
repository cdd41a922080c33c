/*
 * Round-trips a self-defined certificate extension. The setters fill in the OID, encode type and
 * value, encode produces the bytes, and the (OID, bytes) constructor reads the type and value
 * back. A second test checks the error code raised for each empty setter input, for an unset or
 * unknown encode type and for bytes that cannot be decoded.
 */
package cn.org.bjca.gaia.assemb.extension;

import cn.org.bjca.gaia.util.encoders.Base64;
import org.junit.Test;

import static cn.org.bjca.gaia.assemb.TestKeys.assertCode;
import static org.junit.Assert.*;

public class SelfDefExtensionTest {

	private static final String OID = "1.2.3.4.5.6";

	@Test
	public void eachEncodeTypeReadsBack() throws Exception {
		// The values cover edge content for each type: a negative integer, non-ASCII UTF-8 text
		// and an address-like IA5 string.
		String[][] cases = { { SelfDefExtension.BOOLEAN, "true" }, { SelfDefExtension.INTEGER, "-123456789" },
				{ SelfDefExtension.UTF8STRING, "扩展 value" }, { SelfDefExtension.PRINTABLESTRING, "Printable 1" },
				{ SelfDefExtension.IA5STRING, "user@example.com" } };
		for (String[] c : cases) {
			SelfDefExtension extension = new SelfDefExtension();
			extension.setOID(OID);
			extension.setEncodeType(c[0]);
			extension.setExtensionValue(c[1]);
			SelfDefExtension read = new SelfDefExtension(OID, extension.encode());
			assertEquals(c[0], read.getEncodeType());
			assertEquals(c[1], read.getExtensionValue());
		}
		SelfDefExtension raw = new SelfDefExtension();
		raw.setEncodeType(SelfDefExtension.USERDEFINED);
		// With USERDEFINED the value is the Base64 of the bytes to embed. Re-encoding the parsed
		// extension must give exactly the same bytes.
		raw.setExtensionValue(Base64.toBase64String(new byte[] { 4, 2, (byte) 0xAB, (byte) 0xCD }));
		SelfDefExtension read = new SelfDefExtension(OID, raw.encode());
		assertEquals(SelfDefExtension.USERDEFINED, read.getEncodeType());
		assertEquals(raw.getExtensionValue(), read.getExtensionValue());
		assertArrayEquals(raw.encode(), read.encode());
	}

	@Test
	public void emptyInputsAndUnknownTypesThrowTheirCodes() throws Exception {
		SelfDefExtension extension = new SelfDefExtension();
		assertCode("11020014", () -> extension.setOID(""));
		assertCode("11020025", () -> extension.setEncodeType(null));
		assertCode("11020026", () -> extension.setExtensionValue(""));
		// All three setters above failed, so encode runs with no type or value set.
		assertCode("11020001", extension::encode);
		// A type outside the supported constants passes the setter and is only rejected at encode
		// time, with a different code.
		extension.setEncodeType("Bit String");
		extension.setExtensionValue("1");
		assertCode("11020002", extension::encode);
		// Both an empty array and an INTEGER header that claims five bytes but is followed by one
		// fail to parse with the same code.
		assertCode("11020027", () -> new SelfDefExtension(OID, new byte[0]));
		assertCode("11020027", () -> new SelfDefExtension(OID, new byte[] { 2, 5, 1 }));
	}
}
