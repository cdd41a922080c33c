/*
 * Bundles the settings for a symmetric cipher operation: an IV, where and whether to generate the
 * key, and the key length.
 */
package cn.org.bjca.gaia.assemb.param;

public class SymmCipherParam {

	private IVParam ivParam;

	private GenKeyParam genKeyParam;

	private int keyLen;

	public SymmCipherParam(IVParam ivParam, GenKeyParam genKeyParam, int keyLen) {
		this.ivParam = ivParam;
		this.genKeyParam = genKeyParam;
		this.keyLen = keyLen;
	}

	/**
	 * genKeyParam stays null with this constructor.
	 */
	public SymmCipherParam(IVParam ivParam, int keyLen) {
		this.ivParam = ivParam;
		this.keyLen = keyLen;
	}

	public SymmCipherParam(byte[] iv, GenKeyParam genKeyParam, int keyLen) {
		IVParam ivParam = null;
		// A null iv leaves ivParam null. A non-null one first gets a random 16-byte IV from
		// IVParam(), which setIv then replaces, so even an empty array is kept as given, unlike
		// with IVParam(byte[]).
		if (iv != null) {
			ivParam = new IVParam();
			ivParam.setIv(iv);
		}
		this.ivParam = ivParam;
		this.genKeyParam = genKeyParam;
		this.keyLen = keyLen;
	}

	public IVParam getIvParam() {
		return ivParam;
	}

	public void setIvParam(IVParam ivParam) {
		this.ivParam = ivParam;
	}

	public GenKeyParam getGenKeyParam() {
		return genKeyParam;
	}

	public void setGenKeyParam(GenKeyParam genKeyParam) {
		this.genKeyParam = genKeyParam;
	}

	public int getKeyLen() {
		return keyLen;
	}

	public void setKeyLen(int keyLen) {
		this.keyLen = keyLen;
	}

}
