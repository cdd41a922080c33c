package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.asn1.ASN1Object;
import cn.org.bjca.gaia.asn1.ASN1Primitive;
import cn.org.bjca.gaia.assemb.exception.PkiException;

public class ASN1Util {

	/**
	 * Decodes one whole DER object; empty input or bytes left over after it throw 11009001.
	 */
	public static ASN1Object checkAndGetASN1Object(byte[] der) throws PkiException {
		if (ByteArrayUtil.isEmpty(der)) {
			throw new PkiException("11009001", "ASN1解码失败 数据为空");
		}
		try {
			return ASN1Primitive.fromByteArray(der);
		} catch (Exception e) {
			throw new PkiException("11009001", "ASN1解码失败", e);
		}
	}
}
