/*
 * Parses a token once in the constructor: the certificate set, the first SignerInfo's signed
 * attributes and signature, and the TSTInfo inside the encapsulated content, which supplies the
 * imprint hash, its algorithm and the generation time. Getters return the stored values; every
 * parse failure becomes PkiException 11014003.
 */
package cn.org.bjca.gaia.assemb.structure;

import cn.org.bjca.gaia.asn1.ASN1Encoding;
import cn.org.bjca.gaia.asn1.ASN1OctetString;
import cn.org.bjca.gaia.asn1.ASN1Set;
import cn.org.bjca.gaia.asn1.cms.ContentInfo;
import cn.org.bjca.gaia.asn1.cms.SignedData;
import cn.org.bjca.gaia.asn1.cms.SignerInfo;
import cn.org.bjca.gaia.asn1.tsp.TSTInfo;
import cn.org.bjca.gaia.assemb.constant.AlgConstant;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.util.ASN1Util;

import java.util.Date;

/**
 * A timestamp token (a SignedData over a TSTInfo) read apart: the first signer and certificate.
 */
public class BjcaTimeStamp {

	private byte[] signCert;

	private byte[] attribute;

	private byte[] signValue;

	private byte[] hashFromTst;

	private String hashAlg;

	private Date signTime;

	public BjcaTimeStamp(byte[] timeStamp) throws PkiException {
		try {
			ContentInfo info = ContentInfo.getInstance(ASN1Util.checkAndGetASN1Object(timeStamp));
			SignedData signedData = SignedData.getInstance(info.getContent());
			ASN1Set certs = signedData.getCertificates();
			if (certs != null && certs.size() > 0) {
				// Index 0 is taken without matching it to the SignerInfo's issuer and serial.
				signCert = certs.getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
			}
			SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
			// A token without signed attributes gives null here and fails the whole parse.
			attribute = signerInfo.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER);
			signValue = signerInfo.getEncryptedDigest().getOctets();
			TSTInfo tstInfo = TSTInfo.getInstance(
					ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent()).getOctets());
			hashFromTst = tstInfo.getMessageImprint().getHashedMessage();
			hashAlg = AlgConstant.convertOidToAlgName(tstInfo.getMessageImprint().getHashAlgorithm().getAlgorithm());
			// A malformed generation time throws here and is reported with the same code.
			signTime = tstInfo.getGenTime().getDate();
		} catch (Exception e) {
			// ASN1Util's 11009001 for empty input is also rewrapped under this code.
			throw new PkiException("11014003", "解析时间戳失败", e);
		}
	}

	/**
	 * The DER of the first certificate in the token, or null when it holds none.
	 */
	public byte[] getSignCert() {
		return signCert;
	}

	/**
	 * The signed attributes as the DER SET that was signed.
	 */
	public byte[] getAttribute() {
		return attribute;
	}

	public byte[] getSignValue() {
		return signValue;
	}

	public byte[] getHashFromTst() {
		return hashFromTst;
	}

	/**
	 * SM3, SHA1 or SHA256.
	 */
	public String getHashAlg() {
		return hashAlg;
	}

	public Date getSignTime() {
		return signTime;
	}
}
