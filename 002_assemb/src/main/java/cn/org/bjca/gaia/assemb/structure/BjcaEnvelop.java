/*
 * Decodes a ContentInfo once in the constructor and copies out the key transport fields of the
 * first recipient and the encrypted content fields, so the getters only return stored values. Any
 * failure on the way, including empty input, surfaces as PkiException 11013003 with the cause
 * attached.
 */
package cn.org.bjca.gaia.assemb.structure;

import cn.org.bjca.gaia.asn1.ASN1Encodable;
import cn.org.bjca.gaia.asn1.ASN1OctetString;
import cn.org.bjca.gaia.asn1.cms.ContentInfo;
import cn.org.bjca.gaia.asn1.cms.EncryptedContentInfo;
import cn.org.bjca.gaia.asn1.cms.EnvelopedData;
import cn.org.bjca.gaia.asn1.cms.KeyTransRecipientInfo;
import cn.org.bjca.gaia.asn1.cms.RecipientInfo;
import cn.org.bjca.gaia.assemb.constant.AlgConstant;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.util.ASN1Util;

/**
 * The parts of a digital envelope (PKCS#7 or GM/T 0010 EnvelopedData) with one recipient.
 */
public class BjcaEnvelop {

	private String keyEncryptionAlgorithm;

	private byte[] encryptedKey;

	private String contentEncryptionAlgorithm;

	private byte[] iv;

	private byte[] encryptedContent;

	public BjcaEnvelop(byte[] envelop) throws PkiException {
		try {
			// The catch below also wraps ASN1Util's own PkiException, so its 11009001 code does
			// not reach callers.
			ContentInfo info = ContentInfo.getInstance(ASN1Util.checkAndGetASN1Object(envelop));
			EnvelopedData envData = EnvelopedData.getInstance(info.getContent());
			// Only element 0 is read; a recipient other than key transport fails the cast and is
			// reported as 11013003.
			KeyTransRecipientInfo recipient = (KeyTransRecipientInfo) RecipientInfo
					.getInstance(envData.getRecipientInfos().getObjectAt(0)).getInfo();
			keyEncryptionAlgorithm = AlgConstant.convertOidToAlgName(recipient.getKeyEncryptionAlgorithm().getAlgorithm());
			encryptedKey = recipient.getEncryptedKey().getOctets();
			EncryptedContentInfo content = envData.getEncryptedContentInfo();
			contentEncryptionAlgorithm = AlgConstant.convertOidToAlgName(content.getContentEncryptionAlgorithm().getAlgorithm());
			ASN1Encodable param = content.getContentEncryptionAlgorithm().getParameters();
			// Parameters of another type, such as NULL or a structure, leave iv unset.
			if (param instanceof ASN1OctetString) {
				iv = ((ASN1OctetString) param).getOctets();
			}
			// A missing encrypted content yields null here, and the dereference throws into the
			// same 11013003 path.
			encryptedContent = content.getEncryptedContent().getOctets();
		} catch (Exception e) {
			throw new PkiException("11013003", "构造数字信封对象失败", e);
		}
	}

	public String getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	public String getContentEncryptionAlgorithm() {
		return contentEncryptionAlgorithm;
	}

	/**
	 * The content encryption IV, or null when the algorithm has none.
	 */
	public byte[] getIv() {
		return iv;
	}

	public byte[] getEncryptedContent() {
		return encryptedContent;
	}
}
