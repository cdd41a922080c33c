/*
 * Holds an SM2-wrapped symmetric key with its algorithm, the SM2 public key and the encrypted
 * private key; one constructor takes the parts, the other parses DER, and toASN1Primitive writes
 * the four fields back in order.
 */
package cn.org.bjca.gaia.assemb.structure;

import cn.org.bjca.gaia.asn1.ASN1Object;
import cn.org.bjca.gaia.asn1.ASN1Primitive;
import cn.org.bjca.gaia.asn1.ASN1Sequence;
import cn.org.bjca.gaia.asn1.DERBitString;
import cn.org.bjca.gaia.asn1.DERSequence;
import cn.org.bjca.gaia.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;

/**
 * GM/T 0010 SM2EnvelopedKey: SEQUENCE { symAlgID AlgorithmIdentifier, symEncryptedKey SM2Cipher,
 * Sm2PublicKey BIT STRING, Sm2EncryptedPrivateKey BIT STRING }.
 */
public class Sm2EnvelopedKey extends ASN1Object {

	private AlgorithmIdentifier symAlgId;

	private SM2Cipher symEncryptedKey;

	private DERBitString sm2PublicKey;

	private DERBitString sm2EncPrivateKey;

	public Sm2EnvelopedKey(AlgorithmIdentifier symAlgId, SM2Cipher symEncryptedKey, DERBitString sm2PublicKey,
			DERBitString sm2EncPrivateKey) {
		this.symAlgId = symAlgId;
		this.symEncryptedKey = symEncryptedKey;
		this.sm2PublicKey = sm2PublicKey;
		this.sm2EncPrivateKey = sm2EncPrivateKey;
	}

	public Sm2EnvelopedKey(byte[] der) throws IOException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
			// The count is checked first so that each getObjectAt below has an element to read.
			if (seq.size() != 4) {
				throw new IOException("Sm2EnvelopedKey needs 4 elements, found " + seq.size());
			}
			symAlgId = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
			// The element is re-encoded and parsed by SM2Cipher, so its own four-field check
			// applies; an IOException from it passes through unchanged.
			symEncryptedKey = new SM2Cipher(seq.getObjectAt(1).toASN1Primitive().getEncoded());
			sm2PublicKey = DERBitString.getInstance(seq.getObjectAt(2));
			sm2EncPrivateKey = DERBitString.getInstance(seq.getObjectAt(3));
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new IOException("bad Sm2EnvelopedKey", e);
		}
	}

	public AlgorithmIdentifier getSymAlgId() {
		return symAlgId;
	}

	public SM2Cipher getSymEncryptedKey() {
		return symEncryptedKey;
	}

	public DERBitString getSm2PublicKey() {
		return sm2PublicKey;
	}

	public DERBitString getSm2EncPrivateKey() {
		return sm2EncPrivateKey;
	}

	public ASN1Primitive toASN1Primitive() {
		// Field order matches the parse order, so parsing this output gives back equal fields.
		return new DERSequence(new ASN1Object[] { symAlgId, symEncryptedKey, sm2PublicKey, sm2EncPrivateKey });
	}
}
