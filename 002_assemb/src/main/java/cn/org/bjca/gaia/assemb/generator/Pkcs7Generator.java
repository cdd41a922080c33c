/*
 * Assembles DER-encoded PKCS#7 SignedData, wrapped in a ContentInfo, from a ready-made signature
 * value, a certificate chain whose first entry is the signer, optional X.509 CRLs and an optional
 * unsigned attribute such as a timestamp. All three public builders lay out the body the same way:
 * version 1, one digest algorithm, the inner content info, certificates under [0], CRLs under [1]
 * when given, and a single SignerInfo. getSm2Pkcs7Encoded uses fixed SM2-with-SM3 and standard
 * PKCS#7 OIDs, while the other two take their OIDs from AlgConstant; getAttributeEncoded adds
 * authenticated attributes and leaves the content out. The builders share no state, and each calls
 * addUnauthenticatedAttributes last on its SignerInfo.
 */
package cn.org.bjca.gaia.assemb.generator;

import cn.org.bjca.gaia.asn1.ASN1EncodableVector;
import cn.org.bjca.gaia.asn1.ASN1InputStream;
import cn.org.bjca.gaia.asn1.ASN1Integer;
import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;
import cn.org.bjca.gaia.asn1.ASN1Sequence;
import cn.org.bjca.gaia.asn1.ASN1Set;
import cn.org.bjca.gaia.asn1.DERNull;
import cn.org.bjca.gaia.asn1.DEROctetString;
import cn.org.bjca.gaia.asn1.DERSequence;
import cn.org.bjca.gaia.asn1.DERSet;
import cn.org.bjca.gaia.asn1.DERTaggedObject;
import cn.org.bjca.gaia.asn1.gm.GMObjectIdentifiers;
import cn.org.bjca.gaia.asn1.pkcs.IssuerAndSerialNumber;
import cn.org.bjca.gaia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.org.bjca.gaia.asn1.x509.AlgorithmIdentifier;
import cn.org.bjca.gaia.asn1.x509.Certificate;
import cn.org.bjca.gaia.assemb.constant.AlgConstant;
import cn.org.bjca.gaia.assemb.constant.AttributeEnum;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.util.ByteArrayUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.X509CRL;

public class Pkcs7Generator {

  /**
   * 获取按规则组装的sm2PKCS7数据
   *
   * @param: alg 算法策略
   * @param: certChain 证书链
   * @param: crlList 证书吊销列表
   * @param: signedData 签名数据
   * @param: contentData 原文数据
   * @param: attributeEnum 属性类型
   * @param: attribute 编码后的时间戳
   * @return: 返回按规则组装的SM2PKCS7数据
   */
  public byte[] getSm2Pkcs7Encoded(AlgPolicy alg, Certificate[] certChain,
      CRL[] crlList, byte[] signedData, byte[] contentData,
      AttributeEnum attributeEnum, byte[] attribute)
      throws Exception {

    // alg supplies only its policy type, from which the digest algorithm is derived; the signature
    // OID below stays fixed to SM2-with-SM3 whatever the policy.
    String algPolicy = alg.getPolicyType();
    // Both versions are 1: the SignedData version, and the SignerInfo version used when the signer
    // is named by issuer and serial number.
    int version = 1;
    int signerversion = 1;
    // certChain[0] must be the signing certificate, and an empty chain throws before anything is
    // built. The whole chain, signer included, goes into the certificate set.
    Certificate signCert = certChain[0];

    String hashAlg = AlgConstant.convertSignAlgToHashAlg(algPolicy);
    // The same digest OID fills both the digestAlgorithms set and the SignerInfo digestAlgorithm,
    // so the two always agree.
    ASN1ObjectIdentifier hashOid = AlgConstant.convertAlgNameToOid(hashAlg);
    ASN1ObjectIdentifier encryptOid = GMObjectIdentifiers.sm2sign_with_sm3;
    ASN1ObjectIdentifier dataOid = PKCSObjectIdentifiers.data;
    ASN1ObjectIdentifier signDataOid = PKCSObjectIdentifiers.signedData;

    ASN1Set digestSet, certSet;
    ASN1Set signerInfoSet;

    //摘要算法
    ASN1EncodableVector digestV = new ASN1EncodableVector();
    AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(hashOid, DERNull.INSTANCE);
    digestV.add(digestAlgId);
    digestSet = new DERSet(digestV);

    //证书列表
    ASN1EncodableVector certV = new ASN1EncodableVector();
    for (int i = 0; i < certChain.length; i++) {
      certV.add(certChain[i]);
    }
    // DERSet sorts its elements by their encoding, as DER requires, so the certificates may come
    // out in a different order from certChain.
    certSet = new DERSet(certV);

    //原始数据
    ASN1EncodableVector contentV = new ASN1EncodableVector();
    contentV.add(dataOid);
    // With null contentData the ContentInfo holds only the data OID, which makes a detached
    // signature; otherwise the bytes go in an explicit [0] OCTET STRING.
    if (contentData != null) {
      DEROctetString octets = new DEROctetString(contentData);
      DERTaggedObject tagged = new DERTaggedObject(0, octets);
      contentV.add(tagged);
    }
    DERSequence contentSeq = new DERSequence(contentV);

    //签名信息
    ASN1EncodableVector signInfoV = new ASN1EncodableVector();
    //签名信息版本
    signInfoV.add(new ASN1Integer(signerversion));
    //SignerIdentifier 签名人身份标识
    //IssuerAndSerialNumber 证书IssuerName和SerialNumber
    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(signCert.getIssuer(),
        signCert.getSerialNumber().getPositiveValue());
    signInfoV.add(issuerAndSerialNumber);

    // The fields follow the SignerInfo order: digestAlgorithm, signature algorithm, then the
    // signature octets, taken from signedData as given.
    signInfoV.add(new AlgorithmIdentifier(hashOid, DERNull.INSTANCE));
    signInfoV.add(new AlgorithmIdentifier(encryptOid, DERNull.INSTANCE));
    signInfoV.add(new DEROctetString(signedData));

    // Must run after the signature is added, because unsigned attributes are the last SignerInfo
    // field.
    addUnauthenticatedAttributes(signInfoV, attributeEnum, attribute);

    DERSequence signInfoSeq = new DERSequence(signInfoV);
    // The set holds exactly one SignerInfo.
    signerInfoSet = new DERSet(signInfoSeq);

    ASN1EncodableVector body = new ASN1EncodableVector();
    body.add(new ASN1Integer(version)); //版本
    body.add(digestSet);   //摘要算法
    body.add(contentSeq);  //原文数据
    // false makes the [0] tag implicit, so it replaces the SET tag as the SignedData certificates
    // field expects; this field has to come after the content and before the CRLs and signerInfos.
    body.add(new DERTaggedObject(false, 0, certSet)); //证书列表

    //crl
    if (crlList != null) {
      ASN1EncodableVector crlV = new ASN1EncodableVector();
      ASN1InputStream ais;
      for (int i = 0; i < crlList.length; i++) {
        ais = new ASN1InputStream(new ByteArrayInputStream(((X509CRL) crlList[i]).getEncoded()));
        crlV.add(ais.readObject());
      }
      ASN1Set crlSet = new DERSet(crlV);
      body.add(new DERTaggedObject(false, 1, crlSet));
    }

    body.add(signerInfoSet);
    DERSequence bodySeq = new DERSequence(body);

    ASN1EncodableVector whole = new ASN1EncodableVector();
    whole.add(signDataOid);
    // The SignedData body sits under an explicit [0] after the signedData OID, which gives the
    // ContentInfo whose DER bytes are returned.
    whole.add(new DERTaggedObject(0, bodySeq));
    DERSequence wholeSeq = new DERSequence(whole);
    return wholeSeq.getEncoded();
  }


  /**
   * Builds the same structure as getSm2Pkcs7Encoded, except that the signature, data and
   * signedData OIDs are looked up from the policy type through AlgConstant instead of being fixed.
   */
  public byte[] getEncoded(AlgPolicy alg, Certificate[] certChain, CRL[] crlList,
      byte[] signedData, byte[] contentData, AttributeEnum attributeEnum, byte[] attribute)
      throws Exception {

    String algPolicy = alg.getPolicyType();
    int version = 1;
    int signerversion = 1;
    Certificate signCert = certChain[0];

    String hashAlg = AlgConstant.convertSignAlgToHashAlg(algPolicy);
    ASN1ObjectIdentifier hashOid = AlgConstant.convertAlgNameToOid(hashAlg);
    // All three OIDs follow the policy, so the signature algorithm recorded in the SignerInfo and
    // the outer content types change together.
    ASN1ObjectIdentifier encryptOid = AlgConstant.convertAlgNameToSignOid(algPolicy);
    ASN1ObjectIdentifier dataOid = AlgConstant.convertAlgToPkcs7DataOid(algPolicy);
    ASN1ObjectIdentifier signDataOid = AlgConstant.convertAlgNameToPkcs7SignDataOid(algPolicy);

    ASN1Set digestSet, certSet;
    ASN1Set signerInfoSet;

    //摘要算法
    ASN1EncodableVector digestV = new ASN1EncodableVector();
    AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(hashOid, DERNull.INSTANCE);
    digestV.add(digestAlgId);
    digestSet = new DERSet(digestV);

    //证书列表
    ASN1EncodableVector certV = new ASN1EncodableVector();
    for (int i = 0; i < certChain.length; i++) {
      certV.add(certChain[i]);
    }
    certSet = new DERSet(certV);

    //原始数据
    ASN1EncodableVector contentV = new ASN1EncodableVector();
    contentV.add(dataOid);
    if (contentData != null) {
      DEROctetString octets = new DEROctetString(contentData);
      DERTaggedObject tagged = new DERTaggedObject(0, octets);
      contentV.add(tagged);
    }
    DERSequence contentSeq = new DERSequence(contentV);

    //签名信息
    ASN1EncodableVector signInfoV = new ASN1EncodableVector();
    //签名信息版本
    signInfoV.add(new ASN1Integer(signerversion));
    //SignerIdentifier 签名人身份标识
    //IssuerAndSerialNumber 证书IssuerName和SerialNumber
    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(signCert.getIssuer(),
        signCert.getSerialNumber().getPositiveValue());
    signInfoV.add(issuerAndSerialNumber);

    signInfoV.add(new AlgorithmIdentifier(hashOid, DERNull.INSTANCE));
    signInfoV.add(new AlgorithmIdentifier(encryptOid, DERNull.INSTANCE));
    signInfoV.add(new DEROctetString(signedData));

    addUnauthenticatedAttributes(signInfoV, attributeEnum, attribute);

    DERSequence signInfoSeq = new DERSequence(signInfoV);
    signerInfoSet = new DERSet(signInfoSeq);

    ASN1EncodableVector body = new ASN1EncodableVector();
    body.add(new ASN1Integer(version)); //版本
    body.add(digestSet);   //摘要算法
    body.add(contentSeq);  //原文数据
    body.add(new DERTaggedObject(false, 0, certSet)); //证书列表

    //crl
    if (crlList != null) {
      ASN1EncodableVector crlV = new ASN1EncodableVector();
      ASN1InputStream ais;
      for (int i = 0; i < crlList.length; i++) {
        ais = new ASN1InputStream(new ByteArrayInputStream(((X509CRL) crlList[i]).getEncoded()));
        crlV.add(ais.readObject());
      }
      ASN1Set crlSet = new DERSet(crlV);
      body.add(new DERTaggedObject(false, 1, crlSet));
    }

    body.add(signerInfoSet);
    DERSequence bodySeq = new DERSequence(body);

    ASN1EncodableVector whole = new ASN1EncodableVector();
    whole.add(signDataOid);
    whole.add(new DERTaggedObject(0, bodySeq));
    DERSequence wholeSeq = new DERSequence(whole);
    return wholeSeq.getEncoded();
  }


  /**
   * Builds the same SignedData as getEncoded, but the SignerInfo also carries authenticated
   * attributes from attrVector, and the ContentInfo carries only the data OID because no content
   * is passed in.
   */
  public byte[] getAttributeEncoded(AlgPolicy alg, Certificate[] certChain, CRL[] crlList,
      byte[] signedData, ASN1EncodableVector attrVector, AttributeEnum attributeEnum,
      byte[] attribute)
      throws Exception {

    String algPolicy = alg.getPolicyType();
    int version = 1;
    int signerversion = 1;
    Certificate signCert = certChain[0];

    String hashAlg = AlgConstant.convertSignAlgToHashAlg(algPolicy);
    ASN1ObjectIdentifier hashOid = AlgConstant.convertAlgNameToOid(hashAlg);
    ASN1ObjectIdentifier encryptOid = AlgConstant.convertAlgNameToSignOid(algPolicy);
    ASN1ObjectIdentifier dataOid = AlgConstant.convertAlgToPkcs7DataOid(algPolicy);
    ASN1ObjectIdentifier signDataOid = AlgConstant.convertAlgNameToPkcs7SignDataOid(algPolicy);

    ASN1Set digestSet, certSet;
    ASN1Set signerInfoSet;

    //摘要算法
    ASN1EncodableVector digestV = new ASN1EncodableVector();
    AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(hashOid, DERNull.INSTANCE);
    digestV.add(digestAlgId);
    digestSet = new DERSet(digestV);

    //证书列表
    ASN1EncodableVector certV = new ASN1EncodableVector();
    for (int i = 0; i < certChain.length; i++) {
      certV.add(certChain[i]);
    }
    certSet = new DERSet(certV);

    //原始数据
    ASN1EncodableVector contentV = new ASN1EncodableVector();
    contentV.add(dataOid);
    // No content is added, so the output is always detached.
    DERSequence contentSeq = new DERSequence(contentV);

    //签名信息
    ASN1EncodableVector signInfoV = new ASN1EncodableVector();
    //签名信息版本
    signInfoV.add(new ASN1Integer(signerversion));

    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(signCert.getIssuer(),
        signCert.getSerialNumber().getPositiveValue());
    signInfoV.add(issuerAndSerialNumber);

    signInfoV.add(new AlgorithmIdentifier(hashOid, DERNull.INSTANCE));

    // The attributes go in a DERSet, sorted into DER order, under implicit [0]; this field has to
    // sit between digestAlgorithm and the signature algorithm, as the SignerInfo layout requires.
    DERSet attributeSet = new DERSet(attrVector);
    DERTaggedObject derTaggedObject = new DERTaggedObject(false, 0, attributeSet);
    signInfoV.add(derTaggedObject);

    signInfoV.add(new AlgorithmIdentifier(encryptOid, DERNull.INSTANCE));
    signInfoV.add(new DEROctetString(signedData));

    addUnauthenticatedAttributes(signInfoV, attributeEnum, attribute);

    DERSequence signInfoSeq = new DERSequence(signInfoV);
    signerInfoSet = new DERSet(signInfoSeq);

    ASN1EncodableVector body = new ASN1EncodableVector();
    body.add(new ASN1Integer(version)); //版本
    body.add(digestSet);   //摘要算法
    body.add(contentSeq);  //原文数据
    body.add(new DERTaggedObject(false, 0, certSet)); //证书列表

    //crl
    if (crlList != null) {
      ASN1EncodableVector crlV = new ASN1EncodableVector();
      ASN1InputStream ais;
      for (int i = 0; i < crlList.length; i++) {
        ais = new ASN1InputStream(new ByteArrayInputStream(((X509CRL) crlList[i]).getEncoded()));
        crlV.add(ais.readObject());
      }
      ASN1Set crlSet = new DERSet(crlV);
      body.add(new DERTaggedObject(false, 1, crlSet));
    }

    body.add(signerInfoSet);
    DERSequence bodySeq = new DERSequence(body);

    ASN1EncodableVector whole = new ASN1EncodableVector();
    whole.add(signDataOid);
    whole.add(new DERTaggedObject(0, bodySeq));
    DERSequence wholeSeq = new DERSequence(whole);
    return wholeSeq.getEncoded();
  }


  /**
   * Adds one unsigned attribute, such as an encoded timestamp, as the last SignerInfo field when
   * attribute holds bytes; when ByteArrayUtil.isEmpty reports attribute as empty, nothing is added
   * and attributeEnum is not read.
   */
  private void addUnauthenticatedAttributes(ASN1EncodableVector signInfoV,
      AttributeEnum attributeEnum, byte[] attribute) {
    if (!ByteArrayUtil.isEmpty(attribute)) {
      ASN1EncodableVector vector = new ASN1EncodableVector();
      vector.add(attributeEnum.getIdentifier());
      // attribute must be a DER SEQUENCE; getInstance parses it and throws
      // IllegalArgumentException for other input. It becomes the single value in the attribute's
      // SET, paired with the identifier from attributeEnum.
      ASN1Sequence sequenceTimeStamp = DERSequence.getInstance(attribute);
      vector.add(new DERSet(sequenceTimeStamp));
      DERSequence sequence = new DERSequence(vector);
      // Wrapping the Attribute in a one-element SEQUENCE and then tagging it implicit [1] replaces
      // the outer tag with [1] over one Attribute, the shape of an unsignedAttrs SET OF that holds
      // a single entry.
      sequence = new DERSequence(sequence);
      signInfoV.add(new DERTaggedObject(false, 1, sequence));
    }

  }

}
