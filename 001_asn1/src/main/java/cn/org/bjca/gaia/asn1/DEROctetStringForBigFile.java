package cn.org.bjca.gaia.asn1;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 
 * 大文件要使用的类
 */
public  class DEROctetStringForBigFile extends ASN1OctetString {
	FileInputStream in;
	int MAX_LENGTH = Integer.MAX_VALUE;
	// The held bytes' length; the file constructor sets the file's length instead.
	int size = string.length;

	public DEROctetStringForBigFile(byte[] string) {
		super(string);
	}

	public DEROctetStringForBigFile(FileInputStream fileInputStream)
			throws IOException {
		super(new byte[0]);
		// The length comes from the channel so the file is never loaded; the superclass holds an
		// empty array.
		long total = fileInputStream.getChannel().size();
		// Rejecting sizes above Integer.MAX_VALUE keeps the int cast below exact.
		if (total > MAX_LENGTH)
			throw new IOException("data too large");
		this.in = fileInputStream;
		size = (int) total;

	}

	public DEROctetStringForBigFile(
			ASN1Encodable obj)
			throws IOException {
		super(obj.toASN1Primitive().getEncoded(ASN1Encoding.DER));
	}

	boolean isConstructed() {
		return false;
	}

	int encodedLength() {
		// Counts the tag byte, length octets and content bytes, though for a file encode writes
		// only tag and length.
		return 1 + StreamUtil.calculateBodyLength(size) + size;
	}

	// 写出标签和长度，以及内存中的内容；文件内容不写，由调用者随后写出
	void encode(ASN1OutputStream asn1OutputStream) throws IOException {
		asn1OutputStream.write(BERTags.OCTET_STRING);
		asn1OutputStream.writeLength(size);
		asn1OutputStream.write(string);
	}

	static void encode(DEROutputStream derOut, byte[] bytes)
			throws IOException {
		derOut.writeEncoded(BERTags.OCTET_STRING, bytes);
	}

	public ASN1Primitive toASN1Primitive() {
		return super.toASN1Primitive();
	}

	ASN1Primitive toDERObject() {
		return this;
	}

	public ASN1Primitive getLoadedObject() {
		return toASN1Primitive();
	}
}
