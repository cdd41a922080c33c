package cn.org.bjca.gaia.assemb.param;

/**
 * Asks an SM3 hash for SM3(Z || M), where Z is made from the signer's SM2 public key (04 || X || Y)
 * and the default user ID 1234567812345678.
 */
public class SM3Param {

	public static final byte[] DEFAULT_ID = "1234567812345678".getBytes();

	private byte[] sm2PublicKey;

	public SM3Param(byte[] sm2PublicKey) {
		this.sm2PublicKey = sm2PublicKey;
	}

	public byte[] getSm2PublicKey() {
		return sm2PublicKey;
	}
}
