/*
 * Tells key generation whether the key goes into a card and at which index; the one-argument
 * constructor sets keyIndex to -1 because no index is supplied.
 */
package cn.org.bjca.gaia.assemb.param;

public class GenKeyParam {

	private boolean isInCard;

	private int keyIndex;

	public GenKeyParam(boolean isInCard, int keyIndex) {
		this.isInCard = isInCard;
		this.keyIndex = keyIndex;
	}

	public GenKeyParam(boolean isInCard) {
		this.isInCard = isInCard;
		this.keyIndex = -1;
	}

	public boolean isInCard() {
		return isInCard;
	}

	public void setInCard(boolean inCard) {
		isInCard = inCard;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}
}
