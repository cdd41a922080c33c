package cn.org.bjca.gaia.assemb.extension;

import cn.org.bjca.gaia.assemb.exception.PkiException;

/**
 * A certificate extension: its OID, whether it is critical, and its encoded value.
 */
public interface Extension {

	String getOID();

	void setCritical(boolean critical);

	boolean getCritical();

	byte[] encode() throws PkiException;
}
