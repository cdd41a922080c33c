package cn.org.bjca.gaia.asn1.gm;

import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;

/**
 * The GM object identifiers, with the GM/T 0010 PKCS#7 content types besides.
 */
public interface GMObjectIdentifiers extends BCGMObjectIdentifiers {

    ASN1ObjectIdentifier OID_CN_SM2_P7 = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2");

    ASN1ObjectIdentifier OID_CN_SM2_P7_Data = OID_CN_SM2_P7.branch("1");

    ASN1ObjectIdentifier OID_CN_SM2_P7_SignedData = OID_CN_SM2_P7.branch("2");

    ASN1ObjectIdentifier OID_CN_SM2_P7_EnvelopedData = OID_CN_SM2_P7.branch("3");
}
