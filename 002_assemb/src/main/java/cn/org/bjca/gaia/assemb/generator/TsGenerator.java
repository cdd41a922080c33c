/*
 * Builds a DER-encoded time-stamp token as a PKCS#7/CMS SignedData whose content is a TSTInfo made
 * from a TimeStampRequest. The constructor encodes the TSTInfo and, from the request's digest
 * algorithm, picks either the SM2 or the RSA identifiers. assembAttr then builds the signed
 * attributes from digests the caller computes. The caller signs those bytes elsewhere, and
 * getEncoded wraps everything with that signature value. Calls must run in this order: assembAttr
 * stores the attribute set that getEncoded reads, so calling getEncoded first throws a
 * NullPointerException on the null field.
 */
package cn.org.bjca.gaia.assemb.generator;

import cn.org.bjca.gaia.asn1.ASN1Encodable;
import cn.org.bjca.gaia.asn1.ASN1EncodableVector;
import cn.org.bjca.gaia.asn1.ASN1InputStream;
import cn.org.bjca.gaia.asn1.ASN1Integer;
import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;
import cn.org.bjca.gaia.asn1.ASN1Sequence;
import cn.org.bjca.gaia.asn1.DERGeneralizedTime;
import cn.org.bjca.gaia.asn1.DERNull;
import cn.org.bjca.gaia.asn1.DEROctetString;
import cn.org.bjca.gaia.asn1.DERSequence;
import cn.org.bjca.gaia.asn1.DERSet;
import cn.org.bjca.gaia.asn1.DERTaggedObject;
import cn.org.bjca.gaia.asn1.DERUTCTime;
import cn.org.bjca.gaia.asn1.gm.GMObjectIdentifiers;
import cn.org.bjca.gaia.asn1.pkcs.IssuerAndSerialNumber;
import cn.org.bjca.gaia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.org.bjca.gaia.asn1.x509.AlgorithmIdentifier;
import cn.org.bjca.gaia.asn1.x509.Certificate;
import cn.org.bjca.gaia.asn1.x509.X509Name;
import cn.org.bjca.gaia.assemb.constant.AlgConstant;
import cn.org.bjca.gaia.tsp.TimeStampRequest;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class TsGenerator {

  /**
   * SignedData version: 1 when the SM branch is taken, 3 otherwise.
   */
  private int version;
  /**
   * SignerInfo version; nothing here changes it from 1.
   */
  private int signerVersion = 1;

  /**
   * Digest algorithm from the request's message imprint, reused for the SignerInfo digestAlgorithm
   * and the SignedData digestAlgorithms set.
   */
  private ASN1ObjectIdentifier originalDataDigestAlg;

  /**
   * Content type OID of the outer ContentInfo, chosen in the constructor.
   */
  private ASN1ObjectIdentifier p7SignAlgOid;

  /**
   * Whole certificate chain in the given order; emitted only when certReq is true.
   */
  private Collection<Certificate> certs = new ArrayList<>();

  private Collection crls = new ArrayList();

  /**
   * First chain element; its issuer and serial number identify the signer in the SignerInfo.
   */
  private Certificate signCert;

  private boolean certReq = true;

  /**
   * One instant shared by the TSTInfo genTime and the signingTime attribute, so both carry the
   * same time.
   */
  private Date signDate = null;

  /**
   * Signature algorithm written into the SignerInfo; sm2sign or rsaEncryption.
   */
  private ASN1ObjectIdentifier digestEncryptionAlgorithm;

  /**
   * DER TSTInfo, fixed by the constructor; callers hash it to get the tsInfoDigest argument for
   * assembAttr.
   */
  private byte[] timeStampInfo = null;

  /**
   * Signed attribute SET, null until assembAttr runs.
   */
  private DERSet signed = null;

  public byte[] getTimeStampInfo() {
    return timeStampInfo;
  }

  /**
   * certChain must have at least one element, because index 0 is read without a check.
   */
  public TsGenerator(TimeStampRequest req, Certificate[] certChain, Date currentDate) throws Exception {
    
    originalDataDigestAlg = req.getMessageImprintAlgOID();

    // 签名算法
    if (originalDataDigestAlg.getId().equals(GMObjectIdentifiers.sm3.getId()) || "1.2.156.10197.1.401.1".equals(originalDataDigestAlg.getId())) {
      // SM3, or the second listed OID, selects SM2 signing, the SM2 SignedData type and version 1;
      // any other digest gets RSA and version 3.
      this.digestEncryptionAlgorithm = GMObjectIdentifiers.sm2sign;
      this.p7SignAlgOid = GMObjectIdentifiers.OID_CN_SM2_P7_SignedData;
      this.version = 1;

    } else {
      this.digestEncryptionAlgorithm = PKCSObjectIdentifiers.rsaEncryption;
      this.p7SignAlgOid = PKCSObjectIdentifiers.signedData;
      this.version = 3;

    }
    // 证书链
    this.signCert = certChain[0];
    for (int i = 0; i < certChain.length; i++) {
      this.certs.add(certChain[i]);
    }
    
    certReq = req.getCertReq();

    // A random 128-bit serial number, so that each token has its own.
    BigInteger serialNum = new BigInteger(128, new SecureRandom());

    // Formats genTime as GeneralizedTime in UTC to whole seconds with a trailing Z and no
    // fractional part.
    SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
    TimeZone tz = TimeZone.getTimeZone("Zulu");
    dateformat.setTimeZone(tz);
    signDate = currentDate;
    String nowTime = dateformat.format(signDate);

    // TSTInfo fields in order: version 1, policy, messageImprint, serialNumber, genTime and then
    // an optional nonce; no accuracy, ordering or tsa field is added.
    ASN1EncodableVector tstInfoV = new ASN1EncodableVector();
    ASN1Integer tstInfoVersion = new ASN1Integer(1);
    ASN1ObjectIdentifier tsaPolicyId = AlgConstant.TSA_POLICY_ID;

    // The imprint's AlgorithmIdentifier holds only the OID, with no parameters field.
    ASN1EncodableVector msImprintOidV = new ASN1EncodableVector();
    msImprintOidV.add(req.getMessageImprintAlgOID());
    DERSequence msImprintOidSeq = new DERSequence(msImprintOidV);

    ASN1EncodableVector msImprintV = new ASN1EncodableVector();
    msImprintV.add(msImprintOidSeq);
    DEROctetString digest = new DEROctetString(req.getMessageImprintDigest());
    msImprintV.add(digest);
    DERSequence msImprintSeq = new DERSequence(msImprintV);

    ASN1Integer serialNumInt = new ASN1Integer(serialNum);
    DERGeneralizedTime generalizedTime = new DERGeneralizedTime(nowTime);

    tstInfoV.add(tstInfoVersion);
    tstInfoV.add(tsaPolicyId);
    tstInfoV.add(msImprintSeq);
    tstInfoV.add(serialNumInt);
    tstInfoV.add(generalizedTime);
    // The nonce is echoed only when the request carried one.
    if (req.getNonce() != null) {
      tstInfoV.add(new ASN1Integer(req.getNonce()));
    }
    DERSequence tstInfoSeq = new DERSequence(tstInfoV);
    timeStampInfo = tstInfoSeq.getEncoded();
  }
  
  /**
   * Same as the main constructor, with the current time as the signing time.
   */
  public TsGenerator(TimeStampRequest req, Certificate[] certChain) throws Exception {
    this(req, certChain, new Date());
  }
  
  /**
   * Returns the DER SET of four attributes (contentType, signingTime, messageDigest and
   * signingCertificate). These exact bytes, with their SET tag, are what the external signature
   * must cover.
   */
  public byte[] assembAttr(byte[] tsInfoDigest, byte[] certDigest) throws Exception{
    // 构造签名属性
    ASN1EncodableVector contentTypeAttrV = new ASN1EncodableVector();

    ASN1ObjectIdentifier contentTypeIden = PKCSObjectIdentifiers.pkcs_9_at_contentType;
    // contentType attribute value is id-ct-TSTInfo, matching the encapsulated content.
    ASN1ObjectIdentifier tstInfoIden = PKCSObjectIdentifiers.id_ct_TSTInfo;

    ASN1EncodableVector tstInfoV = new ASN1EncodableVector();
    tstInfoV.add(tstInfoIden);
    DERSet tstInfoSet = new DERSet(tstInfoV);
    
    contentTypeAttrV.add(contentTypeIden);
    contentTypeAttrV.add(tstInfoSet);
    
    DERSequence contentTypeAttr = new DERSequence(contentTypeAttrV);

    ASN1EncodableVector signingTimeAttrV = new ASN1EncodableVector();
    ASN1ObjectIdentifier signingTimeIden = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
    ASN1EncodableVector utcTimeV = new ASN1EncodableVector();
    // signingTime uses UTCTime of the same signDate that went into genTime.
    DERUTCTime utcTime = new DERUTCTime(signDate);
    utcTimeV.add(utcTime);
    DERSet utcTimeSet = new DERSet(utcTimeV);
    signingTimeAttrV.add(signingTimeIden);
    signingTimeAttrV.add(utcTimeSet);

    DERSequence signingTimeAttr = new DERSequence(signingTimeAttrV);

    ASN1EncodableVector messageDigestAttrV = new ASN1EncodableVector();
    ASN1ObjectIdentifier tsDigestIden = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
    ASN1EncodableVector digestSetV = new ASN1EncodableVector();
    // messageDigest must be the digest of timeStampInfo under originalDataDigestAlg; the code
    // takes it as given and does not check it.
    DEROctetString tsInfoDigestStr = new DEROctetString(tsInfoDigest);
    digestSetV.add(tsInfoDigestStr);
    DERSet digestSet = new DERSet(digestSetV);
    messageDigestAttrV.add(tsDigestIden);
    messageDigestAttrV.add(digestSet);
    DERSequence messageDigestAttr = new DERSequence(messageDigestAttrV);

    ASN1EncodableVector signingCertificateAttrV = new ASN1EncodableVector();
    ASN1ObjectIdentifier signingCertificateIden = PKCSObjectIdentifiers.id_aa_signingCertificate;
    ASN1EncodableVector essCertIdV = new ASN1EncodableVector();
    // ESSCertID holding only the certificate hash, with no issuerSerial.
    DEROctetString certHashOct = new DEROctetString(certDigest);
    essCertIdV.add(certHashOct);
    DERSequence essCertId = new DERSequence(essCertIdV);
    // SigningCertificate is a SEQUENCE holding a one-element SEQUENCE OF ESSCertID, with no
    // policies.
    DERSequence essCertIds = new DERSequence(essCertId);
    DERSequence signingCertificate = new DERSequence(essCertIds);
    DERSet signingCertificateSet = new DERSet(signingCertificate);
    signingCertificateAttrV.add(signingCertificateIden);
    signingCertificateAttrV.add(signingCertificateSet);
    DERSequence signingCertificateAttr = new DERSequence(signingCertificateAttrV);

    ASN1EncodableVector signedAttrsV = new ASN1EncodableVector();
    signedAttrsV.add(contentTypeAttr);
    signedAttrsV.add(signingTimeAttr);
    signedAttrsV.add(messageDigestAttr);
    signedAttrsV.add(signingCertificateAttr);
    signed = new DERSet(signedAttrsV);
    return signed.getEncoded();
  }
  
  /**
   * signValue must be the signature over the bytes assembAttr returned, or verifiers will reject
   * the token.
   */
  public byte[] getEncoded(byte[] signValue) throws Exception {    
    // 开始组装signedData整个结构
    ASN1EncodableVector signerinfoV = new ASN1EncodableVector();
    signerinfoV.add(new ASN1Integer(signerVersion));

    // The issuer is re-parsed from its encoding into an X509Name so IssuerAndSerialNumber can be
    // built from the signing certificate.
    byte[] bsIssuer = signCert.getIssuer().getEncoded();
    ASN1InputStream ans = new ASN1InputStream(bsIssuer);
    ASN1Sequence issuer = (ASN1Sequence) ans.readObject();
    ans.close();
    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(new X509Name(issuer), signCert.getSerialNumber());

    signerinfoV.add(issuerAndSerialNumber);
    // Here, unlike in the TSTInfo imprint, the digest AlgorithmIdentifier carries explicit NULL
    // parameters.
    AlgorithmIdentifier originalDataDigestAlgOid = new AlgorithmIdentifier(originalDataDigestAlg, DERNull.INSTANCE);
    signerinfoV.add(originalDataDigestAlgOid);

    byte[] signedAttrsBytes = this.signed.getEncoded();
    // 签名属性集合改为 [0] IMPLICIT 标签
    signedAttrsBytes[0] = (byte) 0xA0;
    ByteArrayInputStream signedAttrsArrayIn = new ByteArrayInputStream(signedAttrsBytes);
    ASN1InputStream signedAttrsIn = new ASN1InputStream(signedAttrsArrayIn);
    ASN1Encodable signedAttrsTagged = signedAttrsIn.readObject();
    signerinfoV.add(signedAttrsTagged);

    AlgorithmIdentifier digestEncryptionAlgOid = new AlgorithmIdentifier(digestEncryptionAlgorithm, DERNull.INSTANCE);
    signerinfoV.add(digestEncryptionAlgOid);
    DEROctetString signValueOct = new DEROctetString(signValue);
    signerinfoV.add(signValueOct);
    DERSequence signInfo = new DERSequence(signerinfoV);

    ASN1EncodableVector bodyV = new ASN1EncodableVector();
    bodyV.add(new ASN1Integer(this.version));

    ASN1EncodableVector digestSetV = new ASN1EncodableVector();
    AlgorithmIdentifier digestAlgOid = new AlgorithmIdentifier(originalDataDigestAlg, DERNull.INSTANCE);
    digestSetV.add(digestAlgOid);
    DERSet digestSet = new DERSet(digestSetV);
    bodyV.add(digestSet);

    ASN1EncodableVector contentInfoV = new ASN1EncodableVector();
    contentInfoV.add(PKCSObjectIdentifiers.id_ct_TSTInfo);
    DEROctetString octets = new DEROctetString(timeStampInfo);
    // Explicit [0] wraps the OCTET STRING holding the TSTInfo, as the eContent of the encapsulated
    // content.
    DERTaggedObject tagged = new DERTaggedObject(0, octets);
    contentInfoV.add(tagged);
    DERSequence contentInfo = new DERSequence(contentInfoV);
    bodyV.add(contentInfo);

    // Certificates go in only when the request asked for them, as the [0] IMPLICIT certificates
    // field.
    if (certReq) {
      ASN1EncodableVector dercertificatesV = new ASN1EncodableVector();
      Iterator<Certificate> i = certs.iterator();
      while (i.hasNext()) {
        Certificate tempCert = i.next();
        dercertificatesV.add(tempCert);
      }
      DERSet dercertificates = new DERSet(dercertificatesV);

      bodyV.add(new DERTaggedObject(false, 0, dercertificates));
    }

    // SignerInfos set holds exactly one SignerInfo.
    ASN1EncodableVector signerinfosV = new ASN1EncodableVector();
    signerinfosV.add(signInfo);
    DERSet signerinfos = new DERSet(signerinfosV);
    bodyV.add(signerinfos);

    DERSequence body = new DERSequence(bodyV);

    ASN1EncodableVector wholeV = new ASN1EncodableVector();

    // Outer ContentInfo is the chosen SignedData OID plus the body under explicit [0].
    wholeV.add(p7SignAlgOid);
    wholeV.add(new DERTaggedObject(0, body));

    DERSequence whole = new DERSequence(wholeV);

    return whole.getEncoded();

  }
 
}
