/*
 * Parses DER into an X.509 Certificate; decoding failures keep ASN1Util's 11009001, and a
 * structure that is not a certificate becomes 11010001.
 */
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.asn1.x509.Certificate;
import cn.org.bjca.gaia.assemb.exception.PkiException;

public class CertificateUtil {

	public static Certificate convertToCertificate(byte[] der) throws PkiException {
		try {
			return Certificate.getInstance(ASN1Util.checkAndGetASN1Object(der));
		} catch (PkiException e) {
			throw e;
		} catch (Exception e) {
			throw new PkiException("11010001", "证书解析失败", e);
		}
	}
}
