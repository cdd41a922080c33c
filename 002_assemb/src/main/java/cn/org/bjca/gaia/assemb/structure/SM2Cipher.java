/*
 * Parses the four-field SEQUENCE into typed fields and re-encodes them in the same order, so an
 * instance can be nested in other ASN.1 structures.
 */
package cn.org.bjca.gaia.assemb.structure;

import cn.org.bjca.gaia.asn1.ASN1Integer;
import cn.org.bjca.gaia.asn1.ASN1Object;
import cn.org.bjca.gaia.asn1.ASN1OctetString;
import cn.org.bjca.gaia.asn1.ASN1Primitive;
import cn.org.bjca.gaia.asn1.ASN1Sequence;
import cn.org.bjca.gaia.asn1.DERSequence;

import java.io.IOException;

/**
 * GM/T 0009 SM2 ciphertext: SEQUENCE { x INTEGER, y INTEGER, hash OCTET STRING, cipherText OCTET STRING }.
 */
public class SM2Cipher extends ASN1Object {

	private ASN1Integer x;

	private ASN1Integer y;

	private ASN1OctetString hash;

	private ASN1OctetString cipherText;

	public SM2Cipher(byte[] der) throws IOException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
			// Any other count is refused here, before a missing index can fail further down.
			if (seq.size() != 4) {
				throw new IOException("SM2Cipher needs 4 elements, found " + seq.size());
			}
			x = ASN1Integer.getInstance(seq.getObjectAt(0));
			y = ASN1Integer.getInstance(seq.getObjectAt(1));
			hash = ASN1OctetString.getInstance(seq.getObjectAt(2));
			cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3));
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new IOException("bad SM2Cipher", e);
		}
	}

	public ASN1Integer getX() {
		return x;
	}

	public ASN1Integer getY() {
		return y;
	}

	public ASN1OctetString getHash() {
		return hash;
	}

	public ASN1OctetString getCipherText() {
		return cipherText;
	}

	public ASN1Primitive toASN1Primitive() {
		// Output is DER, even when the input was BER.
		return new DERSequence(new ASN1Object[] { x, y, hash, cipherText });
	}
}
