/*
 * Each constant stores the object identifier of its attribute, read through getIdentifier; the one
 * constant uses the PKCS signature timestamp token identifier.
 */
package cn.org.bjca.gaia.assemb.constant;

import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;
import cn.org.bjca.gaia.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Unsigned attributes that Pkcs7Generator can add to a SignerInfo.
 */
public enum AttributeEnum {

	TIMESTAMP_TOKEN(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);

	private ASN1ObjectIdentifier identifier;

	AttributeEnum(ASN1ObjectIdentifier identifier) {
		this.identifier = identifier;
	}

	public ASN1ObjectIdentifier getIdentifier() {
		return identifier;
	}
}
