/*
 * generate DER-encodes a request from a caller's digest OID and hash, and convertReqToStandardReq
 * parses such bytes into the library's TimeStampRequest for further use.
 */
package cn.org.bjca.gaia.assemb.generator;

import cn.org.bjca.gaia.asn1.ASN1Boolean;
import cn.org.bjca.gaia.asn1.ASN1Encoding;
import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;
import cn.org.bjca.gaia.asn1.DERNull;
import cn.org.bjca.gaia.asn1.tsp.MessageImprint;
import cn.org.bjca.gaia.asn1.tsp.TimeStampReq;
import cn.org.bjca.gaia.asn1.x509.AlgorithmIdentifier;
import cn.org.bjca.gaia.tsp.TimeStampRequest;

import java.io.IOException;

/**
 * Builds the timestamp requests for SM3: version 1, the message imprint and certReq, no nonce.
 */
public class TsReqGenerator {

	public byte[] generate(ASN1ObjectIdentifier digestAlgorithm, byte[] hash, boolean certReq) throws IOException {
		// The digest identifier always carries an explicit NULL parameter, and the hash length is
		// not matched against the algorithm.
		MessageImprint imprint = new MessageImprint(new AlgorithmIdentifier(digestAlgorithm, DERNull.INSTANCE), hash);
		// With no nonce, policy or extensions, equal inputs encode to identical bytes.
		return new TimeStampReq(imprint, null, null, ASN1Boolean.getInstance(certReq), null)
				.getEncoded(ASN1Encoding.DER);
	}

	public TimeStampRequest convertReqToStandardReq(byte[] req) throws IOException {
		return new TimeStampRequest(req);
	}
}
