/*
 * Generates an SM2 key pair, issues a self-signed certificate for it, and uses both for two round
 * trips through the chosen provider. The first seals the file into a digital envelope and opens it
 * again. The second builds a timestamp request and response over the file and checks the result.
 * The certificate string from selfSignedCert is Base64 text shared by both steps. The private key
 * that signs the certificate also opens the envelope and signs the timestamp.
 */
package cn.org.bjca.gaia.example;

import cn.org.bjca.gaia.asn1.ASN1Encodable;
import cn.org.bjca.gaia.asn1.ASN1Integer;
import cn.org.bjca.gaia.asn1.DERBitString;
import cn.org.bjca.gaia.asn1.DERSequence;
import cn.org.bjca.gaia.asn1.gm.GMObjectIdentifiers;
import cn.org.bjca.gaia.asn1.x500.X500Name;
import cn.org.bjca.gaia.asn1.x509.AlgorithmIdentifier;
import cn.org.bjca.gaia.asn1.x509.SubjectPublicKeyInfo;
import cn.org.bjca.gaia.asn1.x509.TBSCertificate;
import cn.org.bjca.gaia.asn1.x509.Time;
import cn.org.bjca.gaia.asn1.x509.V3TBSCertificateGenerator;
import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.enums.ProviderEnum;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.param.GenKeyParam;
import cn.org.bjca.gaia.assemb.param.IVParam;
import cn.org.bjca.gaia.assemb.param.SM3Param;
import cn.org.bjca.gaia.assemb.param.SymmCipherParam;
import cn.org.bjca.gaia.assemb.security.Gaia;
import cn.org.bjca.gaia.assemb.util.EnvelopUtil;
import cn.org.bjca.gaia.assemb.util.KeyPairUtil;
import cn.org.bjca.gaia.assemb.util.TimeStampUtil;
import cn.org.bjca.gaia.jce.provider.BouncyCastleProvider;
import cn.org.bjca.gaia.util.encoders.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

/**
 * Seals a file into a digital envelope and opens it again, then timestamps it, with the provider
 * named by the first argument: Example [PROVIDER_ENUM_NAME] FILE.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// One argument names only the file, and two add the provider name first; any other count
		// exits with status 2.
		if (args.length == 0 || args.length > 2) {
			System.err.println("usage: Example [BJCA_JE_PROVIDER|BJCA_SO_PROVIDER|...] FILE");
			System.exit(2);
		}
		// An unknown provider name makes valueOf throw IllegalArgumentException.
		ProviderEnum providerEnum = args.length == 2 ? ProviderEnum.valueOf(args[0]) : ProviderEnum.BJCA_JE_PROVIDER;
		// The file is always the last argument, for example args[1] in "BJCA_SO_PROVIDER
		// data.bin".
		byte[] file = Files.readAllBytes(Paths.get(args[args.length - 1]));
		GaiaProvider provider = Gaia.getInstance(providerEnum);
		System.out.println("provider: " + providerEnum + " (" + providerEnum.getName() + ")");

		// The key pair is always generated through BouncyCastleProvider, then converted into
		// BjcaKey form for the Gaia provider.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair keyPair = generator.generateKeyPair();
		BjcaKey publicKey = KeyPairUtil.convertPublicKey(keyPair.getPublic());
		BjcaKey privateKey = KeyPairUtil.convertSm2Prikey(keyPair.getPrivate());
		String cert = selfSignedCert(provider, keyPair, publicKey, privateKey);
		// The Base64 string is decoded to report the DER length of the certificate.
		System.out.println("self-signed SM2 certificate: " + Base64.decode(cert).length + " bytes");

		EnvelopUtil envelopUtil = new EnvelopUtil(provider);
		AlgPolicy symm = new AlgPolicy("SM4/CBC/PKCS5Padding",
				new SymmCipherParam(new IVParam(), new GenKeyParam(false), 128));
		// The file is sealed for the certificate's public key and opened with its matching private
		// key, so Arrays.equals shows whether the round trip worked.
		byte[] envelop = envelopUtil.encodeEnvelop(new AlgPolicy("SM2"), symm, cert, file);
		byte[] opened = envelopUtil.decodeEnvelop(privateKey, envelop);
		System.out.println("envelope: " + envelop.length + " bytes; opened bytes equal the file: " + Arrays.equals(opened, file));

		TimeStampUtil timeStampUtil = new TimeStampUtil(provider);
		byte[] request = timeStampUtil.createTsReq(new AlgPolicy("SM3"), file, true);
		// The self-signed certificate and its key also serve as the timestamp signer.
		byte[] token = timeStampUtil.createTsResp(new AlgPolicy("SM3WithSM2"), privateKey, request, cert);
		System.out.println("timestamp: " + token.length + " bytes, signed at "
				+ timeStampUtil.parseTsStructure(token).getSignTime() + "; verify result: "
				+ timeStampUtil.verifyTs(file, token, null));
	}

	/**
	 * A one-year certificate for the key pair, signed by the provider with SM3WithSM2.
	 */
	private static String selfSignedCert(GaiaProvider provider, KeyPair keyPair, BjcaKey publicKey, BjcaKey privateKey)
			throws Exception {
		AlgorithmIdentifier signAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
		X500Name name = new X500Name("CN=Example SM2");
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
		// The serial number is the current time in milliseconds.
		generator.setSerialNumber(new ASN1Integer(now));
		generator.setIssuer(name);
		generator.setSubject(name);
		// The start date is set 60000 ms, one minute, before now.
		generator.setStartDate(new Time(new Date(now - 60000)));
		// The long literal keeps the product at 31,536,000,000 ms; in int arithmetic it would
		// overflow.
		generator.setEndDate(new Time(new Date(now + 365L * 24 * 3600 * 1000)));
		generator.setSignature(signAlg);
		generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
		TBSCertificate tbs = generator.generateTBSCertificate();
		// The public key goes into the SM3 parameters because SM2 signing digests the signer's
		// public key together with the data.
		byte[] hash = provider.hash(new AlgPolicy("SM3", new SM3Param(publicKey.getKey())), tbs.getEncoded());
		byte[] signature = provider.signHashedData(new AlgPolicy("SM3WithSM2"), hash, privateKey);
		// X.509 lays out a certificate as the TBS part, the signature algorithm and the signature
		// bits. signAlg must match the algorithm set in the TBS part.
		return Base64.toBase64String(new DERSequence(new ASN1Encodable[] { tbs, signAlg, new DERBitString(signature) }).getEncoded());
	}
}
