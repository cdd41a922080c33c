package cn.org.bjca.gaia.assemb.base;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The cryptographic operations every provider offers. Policy names, key bytes, signatures and
 * ciphertexts take the same forms in every provider, so that what one makes another accepts.
 */
public interface GaiaProvider {

	/**
	 * SHA1, SHA256 or SM3; SM3 with an SM3Param gives SM3(Z || data).
	 */
	byte[] hash(AlgPolicy policy, byte[] data) throws PkiException;

	/**
	 * SM3WithSM2 (DER r and s), SHA1WithRSA or SHA256WithRSA (PKCS#1 v1.5) over a hash already made.
	 */
	byte[] signHashedData(AlgPolicy policy, byte[] hash, BjcaKey privateKey) throws PkiException;

	boolean verifySignHashedData(AlgPolicy policy, byte[] hash, byte[] signature, BjcaKey publicKey) throws PkiException;

	/**
	 * An SM4 or DESede key of keyLen bits; the policy's GenKeyParam says whether it stays in a card.
	 */
	BjcaKey genSymmKey(AlgPolicy policy, int keyLen) throws PkiException;

	/**
	 * SM2, RSA/ECB/PKCS1PADDING, or a symmetric policy with its IVParam for CBC.
	 */
	byte[] encrypt(AlgPolicy policy, BjcaKey key, byte[] data) throws PkiException;

	/**
	 * Symmetric encryption of a stream read bufSize bytes at a time; true once all is written.
	 */
	boolean encrypt(AlgPolicy policy, BjcaKey key, InputStream in, OutputStream out, int bufSize) throws PkiException;

	byte[] decrypt(AlgPolicy policy, BjcaKey key, byte[] data) throws PkiException;
}
