/*
 * Parses a PKCS#7 (CMS) signed message once, in the constructor, into a SignedData structure and
 * exposes read-only views of it. Every accessor works on that parsed SignedData, and those that
 * look at a signer or a certificate take only the first one in its set. Parsing failures are
 * wrapped in PkiException with a code specific to each accessor, while getOriData, getSignValue
 * and getHashAlg catch nothing and let runtime errors escape.
 */
package cn.org.bjca.gaia.assemb.structure;

import cn.org.bjca.gaia.asn1.ASN1Encodable;
import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;
import cn.org.bjca.gaia.asn1.ASN1Sequence;
import cn.org.bjca.gaia.asn1.ASN1Set;
import cn.org.bjca.gaia.asn1.ASN1UTCTime;
import cn.org.bjca.gaia.asn1.DEROctetString;
import cn.org.bjca.gaia.asn1.DERSequence;
import cn.org.bjca.gaia.asn1.DERSet;
import cn.org.bjca.gaia.asn1.cms.CMSAttributes;
import cn.org.bjca.gaia.asn1.cms.ContentInfo;
import cn.org.bjca.gaia.asn1.cms.SignedData;
import cn.org.bjca.gaia.asn1.pkcs.Attribute;
import cn.org.bjca.gaia.asn1.pkcs.SignerInfo;
import cn.org.bjca.gaia.asn1.x509.Certificate;
import cn.org.bjca.gaia.assemb.constant.AlgConstant;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.util.ASN1Util;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

public class BjcaPkcs7Sign {

    private SignedData signedData = null;

    /**
     * The bytes must be a DER ContentInfo wrapping SignedData; any failure here becomes
     * PkiException 11008003.
     */
    public BjcaPkcs7Sign(byte[] pkcs7Sign) throws PkiException {
        try {
            ContentInfo info = ContentInfo.getInstance(ASN1Util.checkAndGetASN1Object(pkcs7Sign));
            signedData = SignedData.getInstance(info.getContent());
        } catch (Exception e) {
            throw new PkiException("11008003", "构造pkcs7签名失败", e);
        }
    }

    public byte[] getOriData() {
        byte[] ori = null;
        ASN1Encodable content = signedData.getEncapContentInfo().getContent();
        // The content is absent for a detached signature, and null is then returned; otherwise it
        // must be a DEROctetString or the cast fails.
        if (content != null) {
            DEROctetString contentOct = (DEROctetString) content;
            ori = contentOct.getOctets();
        }
        return ori;
    }

    public byte[] getSignValue() {
        // An empty signer set throws NoSuchElementException from nextElement, not PkiException.
        Enumeration signerInfoEnum = signedData.getSignerInfos().getObjects();
        ASN1Sequence signerInfoSeq = (ASN1Sequence) signerInfoEnum.nextElement();
        SignerInfo signerInfo = SignerInfo.getInstance(signerInfoSeq);
        return signerInfo.getEncryptedDigest().getOctets();
    }

    public byte[] getSignCert() throws PkiException {
        byte[] signCertBytes = null;
        try {
            // Takes the first certificate in the set and re-encodes it; any failure, such as an
            // empty set, is reported as 11008004.
            Enumeration certEnum = signedData.getCertificates().getObjects();
            ASN1Sequence certSeq = (ASN1Sequence) certEnum.nextElement();
            Certificate signCert = Certificate.getInstance(certSeq);
            signCertBytes = signCert.getEncoded();
        } catch (Exception e) {
            throw new PkiException("11008004", "解析pkcs7签名证书失败", e);
        }
        return signCertBytes;

    }

    public byte[] getAttributeSignHash() throws PkiException {
        byte[] hash = null;
        try{
            Enumeration signerInfoEnum = signedData.getSignerInfos().getObjects();
            ASN1Sequence signerInfoSeq = (ASN1Sequence) signerInfoEnum.nextElement();
            SignerInfo signerInfo = SignerInfo.getInstance(signerInfoSeq);
            ASN1Set attriSet = signerInfo.getAuthenticatedAttributes();
            if(attriSet != null){
                Enumeration attrEnum = attriSet.getObjects();
                // The loop does not stop at a match, so if there are several messageDigest
                // attributes the last one wins. Null is returned when there are no authenticated
                // attributes or none match.
                while(attrEnum.hasMoreElements()){
                    ASN1Sequence attrSeq = (ASN1Sequence) attrEnum.nextElement();
                    Attribute attrObject = Attribute.getInstance(attrSeq);
                    if(CMSAttributes.messageDigest.getId().equals(attrObject.getAttrType().getId())){
                        ASN1Set attriValueSet = attrObject.getAttrValues();
                        Enumeration attrValueEnum = attriValueSet.getObjects();
                        // Only the first value of the attribute is read, and it must be an OCTET
                        // STRING.
                        DEROctetString attrValue = (DEROctetString) attrValueEnum.nextElement();
                        hash = attrValue.getOctets();
                    }
                }
            }
        }catch(Exception e){
            throw new PkiException("11008005", "解析pkcs7属性签名摘要值失败", e);
        }
        return hash;
    }

    public Date getAttributeSignTime() throws PkiException {
        Date time = null;
        try{
            Enumeration signerInfoEnum = signedData.getSignerInfos().getObjects();
            ASN1Sequence signerInfoSeq = (ASN1Sequence) signerInfoEnum.nextElement();
            SignerInfo signerInfo = SignerInfo.getInstance(signerInfoSeq);
            ASN1Set attriSet = signerInfo.getAuthenticatedAttributes();
            if(attriSet != null){
                Enumeration attrEnum = attriSet.getObjects();
                while(attrEnum.hasMoreElements()){
                    ASN1Sequence attrSeq = (ASN1Sequence) attrEnum.nextElement();
                    Attribute attrOb = Attribute.getInstance(attrSeq);
                    if(attrOb.getAttrType().getId().equals(CMSAttributes.signingTime.getId())){
                        ASN1Set attriValueSet = attrOb.getAttrValues();
                        Enumeration attrValueEnum = attriValueSet.getObjects();
                        // Only a UTCTime value is accepted; any other time type fails this cast
                        // and surfaces as 11008006.
                        ASN1UTCTime attrValue = (ASN1UTCTime) attrValueEnum.nextElement();
                        time = attrValue.getDate();
                    }
                }
            }
        }catch(Exception e){
            throw new PkiException("11008006", "解析pkcs7属性签名时间失败", e);
        }
        return time;
    }

    public byte[] getUnauthenticatedAttributeValue() throws PkiException{
        try {
            Enumeration signerInfoEnum = signedData.getSignerInfos().getObjects();
            ASN1Sequence sequence = DERSequence.getInstance(signerInfoEnum.nextElement());
            SignerInfo signerInfo = SignerInfo.getInstance(sequence);
            ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
            // Null means the signer has no unauthenticated attributes.
            if (unauthenticatedAttributes == null){
                return null;
            }
            // first value of the first unauthenticated attribute
            sequence = DERSequence.getInstance(unauthenticatedAttributes.getObjectAt(0));
            // An Attribute is SEQUENCE { type, SET OF values }, so index 1 is the value set, and
            // its first element is returned DER-encoded. Only IOException from the encoding is
            // wrapped, as 11008008.
            return DERSet.getInstance(sequence.getObjectAt(1)).getObjectAt(0).toASN1Primitive().getEncoded();
        } catch (IOException e) {
            throw new PkiException("11008008", "构造p7属性签名原文失败", e);
        }
    }

    public String getHashAlg() throws PkiException {
        // The first digestAlgorithms entry is an AlgorithmIdentifier SEQUENCE whose element 0
        // should be the OID; later entries are ignored.
        ASN1Encodable algOid = DERSequence.getInstance(signedData.getDigestAlgorithms().getObjectAt(0)).getObjectAt(0);
        if(algOid instanceof ASN1ObjectIdentifier) {
            ASN1ObjectIdentifier object = (ASN1ObjectIdentifier)algOid;
            // The OID is mapped to a name by AlgConstant.convertOidToAlgName; a non-OID element
            // raises code 099 instead.
            return AlgConstant.convertOidToAlgName(object);
        }else{
            throw new PkiException("099", "不支持的算法类型");
        }
    }

}
