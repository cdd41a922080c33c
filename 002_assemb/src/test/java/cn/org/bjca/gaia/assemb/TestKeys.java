/*
 * Each instance generates a fresh key pair with the BC provider, self-signs a certificate for it,
 * and converts both keys to BjcaKey through KeyPairUtil, so tests can compare provider results
 * with JCA and library objects. assertCode and daysFromNow are shared helpers for the tests.
 */
package cn.org.bjca.gaia.assemb;

import cn.org.bjca.gaia.asn1.pkcs.PrivateKeyInfo;
import cn.org.bjca.gaia.asn1.x500.X500Name;
import cn.org.bjca.gaia.asn1.x509.ExtendedKeyUsage;
import cn.org.bjca.gaia.asn1.x509.KeyPurposeId;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.util.KeyPairUtil;
import cn.org.bjca.gaia.cert.jcajce.JcaX509v3CertificateBuilder;
import cn.org.bjca.gaia.jce.provider.BouncyCastleProvider;
import cn.org.bjca.gaia.operator.jcajce.JcaContentSignerBuilder;
import cn.org.bjca.gaia.util.encoders.Base64;
import org.junit.Assert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

/**
 * A key pair made in the run, with a self-signed certificate (extended key usage timeStamping) and
 * the keys as BjcaKey.
 */
public class TestKeys {

	public static final Provider BC = new BouncyCastleProvider();

	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * Static keys are generated once per class load and shared by every test; SM2_OTHER is a
	 * second, unrelated SM2 pair for wrong-key checks.
	 */
	public static final TestKeys SM2 = new TestKeys(true);

	public static final TestKeys SM2_OTHER = new TestKeys(true);

	public static final TestKeys RSA = new TestKeys(false);

	public final KeyPair keyPair;

	public final byte[] cert;

	public final BjcaKey pub;

	public final BjcaKey pri;

	public TestKeys(boolean sm2) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", BC);
			if (sm2) {
				generator.initialize(new ECGenParameterSpec("sm2p256v1"));
			} else {
				generator.initialize(1024);
			}
			keyPair = generator.generateKeyPair();
			X500Name name = new X500Name("CN=Test " + (sm2 ? "SM2" : "RSA"));
			long now = System.currentTimeMillis();
			// Issuer equals subject; the serial is the current time in milliseconds, and starting
			// validity a day back makes the certificate valid at creation.
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
					new Date(now - DAY), new Date(now + 365 * DAY), name, keyPair.getPublic());
			builder.addExtension(cn.org.bjca.gaia.asn1.x509.Extension.extendedKeyUsage, true,
					new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
			cert = builder.build(new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA").setProvider(BC)
					.build(keyPair.getPrivate())).getEncoded();
			pub = KeyPairUtil.convertPublicKey(keyPair.getPublic());
			// The RSA private key is unwrapped from PKCS#8 to the PKCS#1 RSAPrivateKey DER that
			// KeyPairUtil.convertPrivateKey parses back.
			pri = sm2 ? KeyPairUtil.convertSm2Prikey(keyPair.getPrivate())
					: new BjcaKey(BjcaKey.RSA_PRV_KEY, PrivateKeyInfo.getInstance(keyPair.getPrivate().getEncoded())
							.parsePrivateKey().toASN1Primitive().getEncoded());
		} catch (Exception e) {
			// Checked failures become unchecked so the static fields can be initialised.
			throw new IllegalStateException(e);
		}
	}

	public String certBase64() {
		return Base64.toBase64String(cert);
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	/**
	 * Runs the call and checks that it throws PkiException with the code.
	 */
	public static void assertCode(String code, ThrowingRunnable call) {
		try {
			call.run();
			// Assert.fail throws AssertionError, an Error, so it passes both catch blocks and
			// fails the test.
			Assert.fail("expected PkiException " + code);
		} catch (PkiException e) {
			Assert.assertEquals(e.getMessage(), code, e.getCode());
		} catch (Exception e) {
			// Any other exception type fails the test with the exception as cause.
			throw new AssertionError(e);
		}
	}

	public static Date daysFromNow(int days) {
		// days is widened to long before multiplying, so large counts do not overflow int.
		return new Date(System.currentTimeMillis() + days * DAY);
	}
}
