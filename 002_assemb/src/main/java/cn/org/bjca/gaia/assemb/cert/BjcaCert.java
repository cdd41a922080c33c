package cn.org.bjca.gaia.assemb.cert;

import cn.org.bjca.gaia.asn1.x509.Certificate;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.util.CertificateUtil;
import cn.org.bjca.gaia.assemb.util.KeyPairUtil;

import java.util.Date;

/**
 * An X.509 certificate read from its DER bytes.
 */
public class BjcaCert {

	private Certificate certificate;

	public BjcaCert(byte[] der) throws PkiException {
		certificate = CertificateUtil.convertToCertificate(der);
	}

	/**
	 * The subject public key as it stands in the certificate's BIT STRING: 04 || X || Y for SM2,
	 * the PKCS#1 RSAPublicKey for RSA.
	 */
	public byte[] getPublicKeyData() {
		return certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
	}

	public BjcaKey getPublicKey() throws PkiException {
		try {
			return KeyPairUtil.subjectPubKeyInfo2Key(certificate.getSubjectPublicKeyInfo().getEncoded());
		} catch (java.io.IOException e) {
			throw new PkiException("11010001", "证书解析失败", e);
		}
	}

	public Date getNotBefore() {
		return certificate.getStartDate().getDate();
	}

	public Date getNotAfter() {
		return certificate.getEndDate().getDate();
	}
}
