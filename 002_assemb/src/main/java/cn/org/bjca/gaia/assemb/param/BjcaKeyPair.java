/*
 * Pairs a public and a private BjcaKey, fixed at construction with no setters; neither is checked,
 * so either may be null.
 */
package cn.org.bjca.gaia.assemb.param;

public class BjcaKeyPair {

	private BjcaKey publicKey;

	private BjcaKey privateKey;

	public BjcaKeyPair(BjcaKey publicKey, BjcaKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public BjcaKey getPublicKey() {
		return publicKey;
	}

	public BjcaKey getPrivateKey() {
		return privateKey;
	}
}
