/*
 * Builds and opens cryptographic envelopes of two kinds. The first is a PKCS#7-style
 * EnvelopedData, where a fresh symmetric key encrypts the data and the recipient certificate's
 * public key encrypts that key. The second covers private-key envelopes: an ASN.1 Sm2EnvelopedKey,
 * CRMF EncryptedValue conversions, and length-prefixed binary layouts for SM2 and RSA keys. Key
 * generation, encryption and decryption go through the GaiaProvider given to the constructor,
 * while ASN.1 assembly and byte packing happen here. Encoders and decoders come in pairs whose
 * field order must stay in step: encodeEnvelop/decodeEnvelop,
 * sm2EnvelopedKey/decodeSM2EnvelopedKey, genCASM2PriKeyEnvelop/parseCASm2PriKeyEnvelop and
 * genCARsaPriKeyEnvelop/parseCARsaPriKeyEnvelop.
 */
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.asn1.ASN1Encodable;
import cn.org.bjca.gaia.asn1.ASN1EncodableVector;
import cn.org.bjca.gaia.asn1.ASN1InputStream;
import cn.org.bjca.gaia.asn1.ASN1Integer;
import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;
import cn.org.bjca.gaia.asn1.ASN1Sequence;
import cn.org.bjca.gaia.asn1.ASN1Set;
import cn.org.bjca.gaia.asn1.BERTaggedObject;
import cn.org.bjca.gaia.asn1.DERBitString;
import cn.org.bjca.gaia.asn1.DERNull;
import cn.org.bjca.gaia.asn1.DEROctetString;
import cn.org.bjca.gaia.asn1.DEROctetStringForBigFile;
import cn.org.bjca.gaia.asn1.DERSequence;
import cn.org.bjca.gaia.asn1.DERSet;
import cn.org.bjca.gaia.asn1.DERTaggedObject;
import cn.org.bjca.gaia.asn1.cms.ContentInfo;
import cn.org.bjca.gaia.asn1.cms.EncryptedContentInfo;
import cn.org.bjca.gaia.asn1.cms.EnvelopedData;
import cn.org.bjca.gaia.asn1.cms.KeyTransRecipientInfo;
import cn.org.bjca.gaia.asn1.cms.RecipientInfo;
import cn.org.bjca.gaia.asn1.crmf.EncryptedValue;
import cn.org.bjca.gaia.asn1.gm.GMObjectIdentifiers;
import cn.org.bjca.gaia.asn1.pkcs.IssuerAndSerialNumber;
import cn.org.bjca.gaia.asn1.x509.AlgorithmIdentifier;
import cn.org.bjca.gaia.asn1.x509.Certificate;
import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.base.JeProvider;
import cn.org.bjca.gaia.assemb.constant.AlgConstant;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.param.BjcaKeyPair;
import cn.org.bjca.gaia.assemb.param.GenKeyParam;
import cn.org.bjca.gaia.assemb.param.IVParam;
import cn.org.bjca.gaia.assemb.param.SymmCipherParam;
import cn.org.bjca.gaia.assemb.structure.BjcaEnvelop;
import cn.org.bjca.gaia.assemb.structure.SM2Cipher;
import cn.org.bjca.gaia.assemb.structure.Sm2EnvelopedKey;
import cn.org.bjca.gaia.util.Arrays;
import cn.org.bjca.gaia.util.Pack;
import cn.org.bjca.gaia.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;

/**
 * Instance methods need the provider; the static conversion methods and the byte helpers work
 * without it.
 */
public class EnvelopUtil {
	
	/**
	 * The only instance state, set once by the constructor and used by every instance method that
	 * generates keys or encrypts, including the synchronized streaming encodeEnvelop.
	 */
	private GaiaProvider provider = null;
	
	public EnvelopUtil(GaiaProvider provider) {
		this.provider = provider;
	}

	/**
	 * 数字信封加密
	 * @param asymPolicy 使用的非对称算法
	 * @param symmPolicy 使用的对称算法
	 * @param userCert   公钥证书
	 * @param dataInput  数据信息
	 * @return 数字信封
	 * @throws PkiException
	 */
	public byte[] encodeEnvelop(AlgPolicy asymPolicy,AlgPolicy symmPolicy,String userCert,
			byte[] dataInput) throws PkiException{
		
		
		// Both algorithm names are validated before any key is generated, so an unsupported pair
		// fails with 11013001 before any provider call.
		if(!AlgConstant.checkEnvelopSymmEncDecAlg(symmPolicy.getPolicyType())||
				!AlgConstant.checkAsymEncDecAlg(asymPolicy.getPolicyType())){
			throw new PkiException("11013001",
					"数字信封加密失败 不支持的算法类型 asymPolicy= "+asymPolicy.getPolicyType() 
					+" symmPolicy= "+symmPolicy.getPolicyType());
		}		
		byte p7Envelop[] = null;		
		try {
			// This PkiException is raised inside the try, so the catch below wraps it in a second
			// 11013001 PkiException with this one as its cause.
			if(symmPolicy.getParam() == null)
				throw new PkiException("11013001","数字信封加密失败 缺少操作参数错误 SymmCipherParam is null");
			
			// The cast assumes symmPolicy carries a SymmCipherParam; any other param type raises
			// ClassCastException, which the catch also wraps.
			SymmCipherParam symmCipherParam = (SymmCipherParam)symmPolicy.getParam();
			// The cipher name is mapped to its key algorithm so the key is generated for the
			// cipher's family, with the length taken from the SymmCipherParam.
			String symmKeyAlg = AlgConstant.convertSymmAlgToSymmKeyAlg(symmPolicy.getPolicyType());
			AlgPolicy genKey = new AlgPolicy(symmKeyAlg,symmCipherParam.getGenKeyParam());
						
			BjcaKey symmKey = provider.genSymmKey(genKey,symmCipherParam.getKeyLen());
			
			// The IV from SymmCipherParam drives the cipher here and, for CBC modes, is also
			// written into the AlgorithmIdentifier below so decodeEnvelop can read it back.
			AlgPolicy encryptPolicy = new AlgPolicy(symmPolicy.getPolicyType(), symmCipherParam.getIvParam());
			//对称加密
			byte[] encdata = provider.encrypt(encryptPolicy, symmKey, dataInput);
			// The certificate is Base64-decoded twice, once for the public key and once below for
			// issuer and serial number, so the recipient identifier always names the key that
			// encrypted the session key.
			BjcaKey publicKey = KeyPairUtil.certToKey(Base64.decode(userCert));
			//非对称加密
			byte[] encKey = provider.encrypt(asymPolicy, publicKey, symmKey.getKey());
			//封包
			ASN1Integer version = new ASN1Integer(0L);
			// Both the EnvelopedData version and the recipient version are 0, the value used with
			// an IssuerAndSerialNumber recipient identifier.
			ASN1Integer recipientVersion = new ASN1Integer(0L);
			
			Certificate certOb = CertificateUtil.convertToCertificate(Base64.decode(userCert));
			// getPositiveValue yields a non-negative BigInteger, so a serial whose encoding has
			// its top bit set is still written as a positive INTEGER.
			IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(certOb.getIssuer(), certOb.getSerialNumber().getPositiveValue());
			
			// The key-encryption OID is derived from the asymmetric algorithm name; decodeEnvelop
			// maps it back with convertOidToAlgName, so both AlgConstant tables must agree.
			AlgorithmIdentifier derAlgEncKey = new AlgorithmIdentifier(AlgConstant.convertAlgNameToEncryptOid(asymPolicy.getPolicyType()),DERNull.INSTANCE);
			DEROctetString derEncKey = new DEROctetString(encKey);
			
			// Fields are added in KeyTransRecipientInfo order (version, recipient identifier,
			// key-encryption algorithm, encrypted key), which decodeEnvelop reads back through
			// RecipientInfo.
			ASN1EncodableVector recipientVector = new ASN1EncodableVector();
			recipientVector.add(recipientVersion);
			recipientVector.add(issuerAndSerialNumber);
			recipientVector.add(derAlgEncKey);
			recipientVector.add(derEncKey);
			ASN1Sequence recipientInfo = new  DERSequence(recipientVector);
			
			// Parameters stay NULL unless the policy name contains "CBC", in which case they hold
			// the IV octet string; e.g. "SM4/CBC/PKCS5Padding" stores the IV while an ECB policy
			// stores NULL. A CBC policy whose IvParam is null fails here with a
			// NullPointerException, wrapped by the catch.
			ASN1Encodable encodable = DERNull.INSTANCE;
			if (symmPolicy.getPolicyType().contains("CBC")) {
				encodable = new DEROctetString(symmCipherParam.getIvParam().getIv());
			}
			
			AlgorithmIdentifier derAlg = new AlgorithmIdentifier(AlgConstant.convertAlgNameToOid(symmPolicy.getPolicyType()),encodable);		
						
			DERSet recipientInfos = new DERSet(recipientInfo);
			// Both the content type and the outer EnvelopedData OID are chosen from the asymmetric
			// algorithm name, so the whole envelope's OID family follows the key-encryption
			// algorithm.
			ASN1ObjectIdentifier contentType = AlgConstant.convertAlgToPkcs7DataOid(asymPolicy.getPolicyType());
			DEROctetString string = new DEROctetString(encdata);
			// Implicit tag [0] replaces the OCTET STRING tag, which is how EncryptedContentInfo
			// marks encryptedContent; decodeEnvelop reads it through getEncryptedContent.
			BERTaggedObject berTag = new BERTaggedObject(false, 0, string);
			
			// The order contentType, contentEncryptionAlgorithm, encryptedContent matches
			// EncryptedContentInfo.
			ASN1EncodableVector contVector = new ASN1EncodableVector();
			contVector.add(contentType);
			contVector.add(derAlg);
			contVector.add(berTag);
			DERSequence cont = new DERSequence(contVector);
			
			// Only version, recipientInfos and encryptedContentInfo are written; no originatorInfo
			// or unprotectedAttrs.
			ASN1EncodableVector envVector = new ASN1EncodableVector();
			envVector.add(version);
			envVector.add(recipientInfos);
			envVector.add(cont);
			DERSequence env = new DERSequence(envVector);
			
			ASN1EncodableVector p7Vector = new ASN1EncodableVector();
			p7Vector.add(AlgConstant.convertAlgToEnvelopedDataOid(asymPolicy.getPolicyType()));
			
			// Explicit tag [0] makes EnvelopedData the content field of a ContentInfo, which
			// decodeEnvelop parses with ContentInfo.getInstance.
			DERTaggedObject dtCont = new DERTaggedObject(true, 0, env);
			
			p7Vector.add(dtCont);
			DERSequence p7 = new DERSequence(p7Vector);
			
			p7Envelop = p7.getEncoded();
			
		}catch(Exception e){
			// Every failure in the block, whether from the provider, certificate decoding or the
			// PkiException above, is reported under one code with the original as cause.
			throw new PkiException("11013001","数字信封加密失败",e); 
		}	
		return p7Envelop;
	}
	
	/**
	 * 
	 * 数字信封解密
	 * @param privateKey 密钥对象，请转成BjcaKey后使用
	 * @param envelop	 信封字节
	 * @return	源数据字节
	 * @throws PkiException
	 */
	public byte[] decodeEnvelop(BjcaKey privateKey,byte[] envelop) throws PkiException{
		
		byte[] ori = null;
		String asymAlg = null;
		String symmAlg = null;
		try{
			// readObject takes only the first ASN.1 object in the buffer; any bytes after the
			// ContentInfo are not looked at.
			ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(envelop));
			ContentInfo info = ContentInfo.getInstance(aIn.readObject());		
			EnvelopedData envData = EnvelopedData.getInstance(info.getContent());
			
			ASN1Set recipientInfoSet = envData.getRecipientInfos();
			Enumeration recipientInfoEnum =  recipientInfoSet.getObjects();
			// Only the first element of the recipient set is used, so the private key must belong
			// to that recipient; an empty set throws NoSuchElementException, wrapped as 11013002.
			RecipientInfo recipientInfo = RecipientInfo.getInstance(recipientInfoEnum.nextElement());
			// The cast requires a key-transport recipient; other RecipientInfo choices raise
			// ClassCastException and are reported as 11013002.
			KeyTransRecipientInfo keyTransRecipientInfo = (KeyTransRecipientInfo)recipientInfo.getInfo();
			ASN1ObjectIdentifier algorithm = keyTransRecipientInfo.getKeyEncryptionAlgorithm().getAlgorithm();
			
			asymAlg  = AlgConstant.convertOidToAlgName(algorithm);
			AlgPolicy asymAlgPolicy = new AlgPolicy(asymAlg);
			byte[] kek = keyTransRecipientInfo.getEncryptedKey().getOctets();
			// The decrypted bytes are the raw symmetric key that encodeEnvelop took from
			// symmKey.getKey().
			byte[] key = provider.decrypt(asymAlgPolicy, privateKey, kek);
			
			//解对称加密
			EncryptedContentInfo encryptedContentInfo = envData.getEncryptedContentInfo();
			
			AlgorithmIdentifier algorithmIdentifier = encryptedContentInfo.getContentEncryptionAlgorithm();
			// The content algorithm name recovered from its OID drives both the cipher policy and
			// the key type built below.
			symmAlg = AlgConstant.convertOidToAlgName(algorithmIdentifier.getAlgorithm());
			AlgPolicy decPolicy = new AlgPolicy(symmAlg);
			
			ASN1Encodable encParam = algorithmIdentifier.getParameters();
			// For CBC the IV comes from the AlgorithmIdentifier parameters. When they are absent,
			// an SM4 CBC OID is decrypted as SM4/ECB/PKCS5Padding, and any other CBC algorithm
			// fails. Non-CBC algorithms ignore the parameters.
			if (symmAlg.contains("CBC")) {
				if (encParam == null) {
					if (algorithmIdentifier.getAlgorithm().equals(AlgConstant.SM4_CBC_OID)) {
						decPolicy = new AlgPolicy("SM4/ECB/PKCS5Padding");
					}else {
						throw new PkiException("11013002","数字信封解密失败 缺少操作参数错误 CBC Mode lack Iv param");
					}
				} else {
					// The cast assumes the octet-string form encodeEnvelop writes; any other
					// parameter type raises ClassCastException, wrapped as 11013002.
					DEROctetString ivDer = (DEROctetString)encParam;
					IVParam ivParam = new IVParam();
					ivParam.setIv(ivDer.getOctets());
					decPolicy.setParam(ivParam);
				}
			}
			
			// The key type is derived the same way encodeEnvelop derived it for generation, so the
			// provider gets a key of the family the cipher expects.
			String keyType = AlgConstant.convertSymmAlgToSymmKeyAlg(symmAlg);
			BjcaKey symmKey = new BjcaKey(keyType,key);
			
			byte[] encContent = encryptedContentInfo.getEncryptedContent().getOctets();
			ori = provider.decrypt(decPolicy, symmKey, encContent);
			
		}catch(Exception e){
			// Any failure from parsing through either decryption surfaces as 11013002 with the
			// cause attached.
			throw new PkiException("11013002","数字信封解密失败",e); 
		}
		return ori;		
	}
	
	/**
	 * 创建数字信封对象
	 * @param envelop 数字信封字节
	 * @return
	 * @throws PkiException
	 */
	public BjcaEnvelop parseEnvelopStructure(byte[] envelop) throws PkiException{
		// Parsing is left entirely to the BjcaEnvelop constructor; the provider takes no part.
		BjcaEnvelop bjcaEnvelop = new BjcaEnvelop(envelop);
		return bjcaEnvelop;
	}
	
	/** 
	 * SM2密钥加密，对称密钥使用SM2加密，私钥使用SM4加密。加密SM2私钥并拼装出结构
	 * @param keyPair 密钥对象
	 * @param encPublicKey 保护密钥
	 * @return 结构字节
	 * @throws PkiException
	 */
	public byte[] sm2EnvelopedKey(KeyPair keyPair, PublicKey encPublicKey) throws PkiException{
		// The pair's public key comes from its SubjectPublicKeyInfo encoding, while encPublicKey
		// is the protecting key that will encrypt the SM4 key.
		BjcaKey pubKey = KeyPairUtil.subjectPubKeyInfo2Key(keyPair.getPublic().getEncoded());
		BjcaKey encPubKey = KeyPairUtil.subjectPubKeyInfo2Key(encPublicKey.getEncoded());
		// The JCA private key is converted to a raw SM2 key before delegating to the BjcaKeyPair
		// overload.
		BjcaKey priKey = KeyPairUtil.convertSm2Prikey(keyPair.getPrivate());
		return sm2EnvelopedKey(new BjcaKeyPair(pubKey, priKey), encPubKey);
	}
	
	
	/**
	 * 国密SM2，使用SM4加密密钥信息，使用SM2加密对称密钥。
	 * @param keyPair 密钥对
	 * @param encPublicKey 加密密钥证书，国密SM2必须使用加密证书的公钥
	 * @return SetmEnvelopedKey二进制串
	 * @throws PkiException
	 */
	public byte[] sm2EnvelopedKey(BjcaKeyPair keyPair,BjcaKey encPublicKey) throws PkiException{
		try {
			// A fresh 128-bit SM4 key is generated on every call and used only for this one
			// private key.
			BjcaKey sm4Key = provider.genSymmKey(new AlgPolicy("SM4", new GenKeyParam(false)), 128);
			
			byte[] realKey = keyPair.getPrivateKey().getKey();
			// ECB without padding requires the private key to be a whole number of 16-byte SM4
			// blocks; a 32-byte SM2 private key gives exactly two blocks of ciphertext.
			byte[] encPri = provider.encrypt(new AlgPolicy("SM4/ECB/NoPadding"), sm4Key, realKey);
			
			// Only the SM4 key is encrypted with SM2; decodeSM2EnvelopedKey reverses this with the
			// private key matching encPublicKey.
			byte[] encSm4Key = provider.encrypt(new AlgPolicy("SM2"), encPublicKey, sm4Key.getKey());
			
			
			ASN1ObjectIdentifier oid = GMObjectIdentifiers.sms4_ecb;
			// Field order: symmetric algorithm id (SM4 ECB, NULL parameters), SM2 ciphertext of
			// the SM4 key, public key of the protected pair, SM4 ciphertext of the private key.
			// The public key is copied from the pair as given and not checked against the private
			// key.
			Sm2EnvelopedKey sm2EnvelopedKey = new Sm2EnvelopedKey(new AlgorithmIdentifier(oid, DERNull.INSTANCE),
					new SM2Cipher(encSm4Key), new DERBitString(keyPair.getPublicKey().getKey()), new DERBitString(encPri));
			return sm2EnvelopedKey.getEncoded();
		} catch (IOException e) {
			// Only IOException from parsing the SM2 ciphertext or encoding is converted here; a
			// PkiException from the provider propagates unchanged.
			throw new PkiException("11013005","SM2保护密钥解析失败",e); 
		}
	}
	
	
	/**
	 * SM2密钥加密，对称密钥使用SM2加密，私钥使用SM4加密。加密SM2私钥并拼装出结构
	 * @param publicKey	加密公钥
	 * @param privateKey 待加密私钥
	 * @return 结构字节
	 * @throws PkiException
	 */
	public byte[] sm2EnvelopedKey(PublicKey publicKey, PrivateKey privateKey) throws PkiException{
		// publicKey is the protecting key, not the public half of privateKey; the delegate derives
		// the stored public key from privateKey itself.
		BjcaKey pubKey = KeyPairUtil.subjectPubKeyInfo2Key(publicKey.getEncoded());
		BjcaKey priKey = KeyPairUtil.convertSm2Prikey(privateKey);
		return sm2EnvelopedKey(pubKey, priKey);
	}
	
	/**
	 * 国密SM2，使用SM4加密密钥信息，使用SM2加密对称密钥。
	 * @param publicKey	加密公钥
	 * @param privateKey 待加密私钥
	 * @return SetmEnvelopedKey二进制串
	 * @throws PkiException
	 */
	public byte[] sm2EnvelopedKey(BjcaKey publicKey,BjcaKey privateKey) throws PkiException{
		try{
			// Key generation and private-key encryption are the same as in the BjcaKeyPair
			// overload; the two differ only in where the stored public key comes from.
			BjcaKey sm4Key = provider.genSymmKey(new AlgPolicy("SM4", new GenKeyParam(false)), 128);
			
			byte[] realKey = privateKey.getKey();
			byte[] encPri = provider.encrypt(new AlgPolicy("SM4/ECB/NoPadding"), sm4Key, realKey);
			
			byte[] encSm4Key = provider.encrypt(new AlgPolicy("SM2"), publicKey, sm4Key.getKey());
			
			ASN1ObjectIdentifier oid = GMObjectIdentifiers.sms4_ecb;
			// 结构中的公钥是被保护私钥对应的公钥，由私钥计算
			byte[] sm2Pub = JeProvider.getInstance().SM2PointMul(null, realKey);
			Sm2EnvelopedKey sm2EnvelopedKey = new Sm2EnvelopedKey(new AlgorithmIdentifier(oid, DERNull.INSTANCE),
					new SM2Cipher(encSm4Key), new DERBitString(sm2Pub), new DERBitString(encPri));
			return sm2EnvelopedKey.getEncoded();
		}catch(IOException e){
			throw new PkiException("11013005","SM2保护密钥解析失败",e); 
		}
	}
	
	/**
	 * 解析SM2SetmEnvelopedKey二进制串。
	 * @param envelopedKey  加密字节
	 * @param privateKey	加密证书对应的私钥
	 * @return
	 * @throws PkiException
	 */
	public BjcaKeyPair decodeSM2EnvelopedKey(byte[] envelopedKey,BjcaKey privateKey) throws PkiException{
		try {
			// Parsing the bytes into Sm2EnvelopedKey is where an IOException can arise; it is
			// reported as 11013006.
			Sm2EnvelopedKey sm2EnvelopedKey = new Sm2EnvelopedKey(envelopedKey);
			AlgorithmIdentifier symAlgId = sm2EnvelopedKey.getSymAlgId();
			
			// Only the SM4 ECB identifier that sm2EnvelopedKey writes is accepted; anything else
			// fails with 11013007.
			if(symAlgId.getAlgorithm().equals(GMObjectIdentifiers.sms4_ecb)){
				SM2Cipher sm2Cipher = sm2EnvelopedKey.getSymEncryptedKey();
				DERBitString sm2Pub = sm2EnvelopedKey.getSm2PublicKey();
				DERBitString encSm2Pri = sm2EnvelopedKey.getSm2EncPrivateKey();
				
				// The SM2Cipher is re-encoded to DER, and that encoding is what the provider
				// decrypts to recover the SM4 key.
				byte[] sm4Key = provider.decrypt(new AlgPolicy("SM2"), privateKey, sm2Cipher.getEncoded());
				
				// The recovered SM4 key decrypts the private key with the same SM4/ECB/NoPadding
				// policy used when wrapping it.
				byte[] realPri = provider.decrypt(new AlgPolicy("SM4/ECB/NoPadding"), new BjcaKey("SM4",sm4Key), encSm2Pri.getOctets());
				// The public key is taken as stored in the structure, not recomputed from the
				// decrypted private key.
				BjcaKey pubKey = new BjcaKey("SM2_Public", sm2Pub.getOctets());
				BjcaKey priKey = new BjcaKey("SM2_Private", realPri);
				return new BjcaKeyPair(pubKey, priKey);
			}else{
				throw new PkiException("11013007","SM2保护密钥算法标识不匹配"); 
			}
		} catch (IOException e) {
			throw new PkiException("11013006","SM2保护密钥解析失败",e); 
		}
	}
	
	/** 
	 * 解析SM2SetmEnvelopedKey二进制串。
	 * @param envelopedKey SM2SetmEnvelopedKey二进制串。
	 * @param privateKey 加密证书对应的私钥
	 * @return
	 * @throws PkiException
	 */
	public KeyPair decodeSM2EnvelopedKey(byte[] envelopedKey,PrivateKey privateKey) throws PkiException{
		// The JCA private key becomes a raw SM2 key for the BjcaKey overload, and the resulting
		// pair is converted back to JCA objects.
		BjcaKeyPair bjcaKeyPair = decodeSM2EnvelopedKey(envelopedKey,KeyPairUtil.convertSm2Prikey(privateKey));
		PublicKey pubKey =KeyPairUtil.convertPublicKey( bjcaKeyPair.getPublicKey());
		PrivateKey priKey =KeyPairUtil.convertPrivateKey( bjcaKeyPair.getPrivateKey());
		return new KeyPair(pubKey, priKey);
	}
	
	/**
	 * 解析CA SM2私钥信封
	 * @param data
	 * @return 加密私钥、SM2密文DER编码、算法标识
	 * @throws PkiException
	 * 
	 */
	public byte[][] parseCASm2PriKeyEnvelop(byte[] data) throws PkiException{
		// Each fixed field is two bytes, big-endian, so every offset below is a multiple of
		// BASE_LENGTH plus the lengths of the variable fields read before it.
		int BASE_LENGTH = 2;
		byte[] totalLen = new byte[BASE_LENGTH];
		byte[] version = new byte[BASE_LENGTH];
		byte[] algID = new byte[BASE_LENGTH];
		byte[] bits = new byte[BASE_LENGTH];
		byte[] prikeyLen = new byte[BASE_LENGTH];
		byte[] pubkeyLen = new byte[BASE_LENGTH];
		byte[] cipherLen = new byte[BASE_LENGTH];
		byte[] XLen = new byte[BASE_LENGTH];
		byte[] YLen = new byte[BASE_LENGTH];
		byte[] MLen = new byte[BASE_LENGTH];
		byte[] CLen = new byte[BASE_LENGTH];
		/**
		 * 总长度
		 */
		System.arraycopy(data, 0, totalLen, 0, BASE_LENGTH);
		
		/**
		 * 版本号
		 */
		System.arraycopy(data, BASE_LENGTH, version, 0, BASE_LENGTH);
		
		/**
		 * 算法标识
		 */
		System.arraycopy(data, BASE_LENGTH * 2, algID, 0, BASE_LENGTH);
		/**
		 * 块标识
		 */
		System.arraycopy(data, BASE_LENGTH * 3, bits, 0, BASE_LENGTH);
		/**
		 * 私钥长度
		 */
		System.arraycopy(data, BASE_LENGTH * 4, prikeyLen, 0, BASE_LENGTH);
		// Example: bytes 0x00 0x20 at offsets 8 and 9 are reversed to 0x20 0x00, which ByteToInt
		// reads as 32, so the encrypted private key fills offsets 10 to 41.
		int prikeyLen10 = bigEndianByteToInt(prikeyLen);
		/**
		 * 私钥内容
		 */
		byte[] cipherPrikey = new byte[prikeyLen10];
		// A truncated buffer or an oversized length makes System.arraycopy throw an unchecked
		// exception here or further on; it is not turned into a PkiException.
		System.arraycopy(data, BASE_LENGTH * 5, cipherPrikey, 0, prikeyLen10);
		/**
		 * 公钥长度
		 */
		System.arraycopy(data, BASE_LENGTH * 5 + prikeyLen10, pubkeyLen, 0, BASE_LENGTH);
		// The public-key length sits right after the private key at offset 10 + prikeyLen10; with
		// a 32-byte private key that is offset 42, and the public key starts at 44.
		int pubkeyLen10 = bigEndianByteToInt(pubkeyLen);
		/**
		 * 公钥内容
		 */
		byte[] pubkey = new byte[pubkeyLen10];
		System.arraycopy(data, BASE_LENGTH * 6 + prikeyLen10, pubkey, 0, pubkeyLen10);
		/**
		 * 密文长度
		 */
		System.arraycopy(data, BASE_LENGTH * 6 + prikeyLen10 + pubkeyLen10, cipherLen, 0, BASE_LENGTH);
		
		/**
		 * 以下四元组是sm2的密文
		 * x
		 */
		System.arraycopy(data, BASE_LENGTH * 7 + prikeyLen10 + pubkeyLen10, XLen, 0, BASE_LENGTH);
		// The four SM2 parts are found through their own length prefixes, each two bytes ahead of
		// its value, starting after the cipher length field.
		int XLen10 = bigEndianByteToInt(XLen);
		byte[] X = new byte[XLen10];
		// X starts at offset 16 plus the private and public key lengths; each following part adds
		// its predecessor's length and two more bytes.
		System.arraycopy(data, BASE_LENGTH * 8+ prikeyLen10 + pubkeyLen10, X, 0, XLen10);
		/**
		 * y
		 */
		System.arraycopy(data, BASE_LENGTH * 8+ prikeyLen10 + pubkeyLen10 + XLen10, YLen, 0, BASE_LENGTH);
		int YLen10 = bigEndianByteToInt(YLen);
		byte[] Y = new byte[YLen10];
		System.arraycopy(data, BASE_LENGTH * 9+ prikeyLen10 + pubkeyLen10 + XLen10, Y, 0, YLen10);
		/**
		 * m
		 */
		System.arraycopy(data, BASE_LENGTH * 9+ prikeyLen10 + pubkeyLen10 + XLen10 + YLen10, MLen, 0, BASE_LENGTH);
		int MLen10 = bigEndianByteToInt(MLen);
		byte[] M = new byte[MLen10];
		System.arraycopy(data, BASE_LENGTH * 10+ prikeyLen10 + pubkeyLen10 + XLen10 + YLen10, M, 0, MLen10);
		/**
		 * c
		 */
		System.arraycopy(data, BASE_LENGTH * 10+ prikeyLen10 + pubkeyLen10 + XLen10 + YLen10 + MLen10, CLen, 0, BASE_LENGTH);
		int CLen10 = bigEndianByteToInt(CLen);
		byte[] C = new byte[CLen10];
		System.arraycopy(data, BASE_LENGTH * 11+ prikeyLen10 + pubkeyLen10 + XLen10 + YLen10 + MLen10, C, 0, CLen10);
		
		// x, y, hash and ciphertext are rebuilt into a DER SEQUENCE in the SM2Cipher field order,
		// so retBytes[1] holds the SM2 ciphertext of the symmetric key in DER form.
		ASN1EncodableVector enVector = new ASN1EncodableVector();
		// X and Y become INTEGERs through ByteArrayUtil.byteArray2BigInteger, while M and C stay
		// octet strings.
		ASN1Integer x = new ASN1Integer(ByteArrayUtil.byteArray2BigInteger(X));
		ASN1Integer y = new ASN1Integer(ByteArrayUtil.byteArray2BigInteger(Y));
		DEROctetString hashOctStr = new DEROctetString(M);
		DEROctetString enOctStr = new DEROctetString(C);
		enVector.add(x);
		enVector.add(y);
		enVector.add(hashOctStr);
		enVector.add(enOctStr);
		byte[] derBytes;
		try {
			derBytes = new DERSequence(enVector).getEncoded();
		} catch (Exception e) {

			throw new PkiException("11013008","SM2保护密钥组装失败",e);

		}	
		// Result order is the encrypted private key, the DER SM2 ciphertext, then the raw two-byte
		// algorithm identifier.
		byte[][] retBytes = new byte[3][];
		retBytes[0] = cipherPrikey;
		retBytes[1] = derBytes;
		retBytes[2] = algID;
		return retBytes;
	}
	
	/**
	 * Reads the layout genCARsaPriKeyEnvelop writes: a four-byte little-endian length of
	 * everything after it, a four-byte little-endian session-key length, the encrypted session
	 * key, then the encrypted private key.
	 */
	public byte[][] parseCARsaPriKeyEnvelop(byte[] rsaEnvelop) throws PkiException{
		int baseLen = 4;
		byte[] littleEndianLength = new byte[baseLen];
		System.arraycopy(rsaEnvelop, 0, littleEndianLength, 0, baseLen);
		int totalLength = Pack.littleEndianToInt(littleEndianLength,0);
		// The declared length must cover the rest exactly; e.g. a 256-byte session key and 1224
		// bytes of private-key ciphertext give totalLength 1484 in a 1488-byte array.
		if(totalLength + baseLen != rsaEnvelop.length) throw new PkiException("11013002","数字信封解密失败");
		System.arraycopy(rsaEnvelop, baseLen, littleEndianLength, 0, baseLen);
		int encSymmKeyLen = Pack.littleEndianToInt(littleEndianLength,0);
		byte[] encSymmKey = new byte[encSymmKeyLen];
		System.arraycopy(rsaEnvelop, baseLen * 2, encSymmKey, 0, encSymmKeyLen);
		// The private-key ciphertext is what remains after the session-key length field and the
		// session key: 1484 - 256 - 4 = 1224 in the example above. An encSymmKeyLen too large for
		// the data makes the array work throw an unchecked exception instead of a PkiException.
		int encPriKeyLen = totalLength - encSymmKeyLen - baseLen;
		byte[] encPriKey = new byte[encPriKeyLen];
		System.arraycopy(rsaEnvelop, baseLen * 2 + encSymmKeyLen, encPriKey, 0, encPriKeyLen);
		// Result order is encrypted private key first, encrypted session key second, the reverse
		// of their order in the bytes.
		byte[][] retBytes = new byte[2][];
		retBytes[0] = encPriKey;
		retBytes[1] = encSymmKey;
		return retBytes;
	}

	/**
	 * Reversing the big-endian bytes lets the little-endian ByteToInt read them; e.g. 0x01 0x02
	 * becomes 0x02 0x01 and yields 0x0102 = 258.
	 */
	private static int bigEndianByteToInt(byte[] bytes){
		return ByteToInt(reverse(bytes));
	}
	
	/**
	 * Treats bytes[0] as the lowest byte. At least two bytes are required, bytes beyond the fourth
	 * are ignored, and with four bytes whose top byte is 0x80 or more the result is negative.
	 */
	public static int ByteToInt(byte[] bytes) {
		int val = 0;
		int temp;
		temp = (0xff & bytes[0]) << 0;
		val = val | temp;
		temp = (0xff & bytes[1]) << 8;
		val = val | temp;
		if (bytes.length > 2) {
			temp = (0xff & bytes[2]) << 16;
			val = val | temp;
		}
		if (bytes.length > 3) {
			temp = (0xff & bytes[3]) << 24;
			val = val | temp;
		}
		return val;
	}
	
	/**
	 * 字节数组反转
	 * @param in
	 * @return
	 */
	private static byte[] reverse(byte[] in) {
		// Builds a new array and leaves the input untouched, so the caller's buffer keeps its
		// order.
		byte[] out = new byte[in.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = in[out.length - i - 1];
		}
		return out;
	}
	
	/**
	 * 将EncryptedValue转换为Sm2EnvelopedKey
	 * @param encryptedValueData  EncryptedValue数据
	 * @param pub  公钥对象
	 * @return Sm2EnvelopedKey对象
	 * @throws PkiException
	 */
	public static Sm2EnvelopedKey encryptedValueToSm2EnvelopedKey(byte[] encryptedValueData,PublicKey pub) throws PkiException {
		// KeyPairUtil turns the PublicKey into the raw key bytes that fill the sm2PublicKey field.
		return encryptedValueToSm2EnvelopedKey(encryptedValueData, KeyPairUtil.convertPublicKey(pub).getKey());
	}
	
	/**
	 * 将EncryptedValue转换为Sm2EnvelopedKey
	 * @param encryptedValueData  EncryptedValue数据
	 * @param pub  公钥字节
	 * @return Sm2EnvelopedKey对象
	 * @throws PkiException
	 */
	public static Sm2EnvelopedKey encryptedValueToSm2EnvelopedKey(byte[] encryptedValueData,byte[] pub) throws PkiException {
		try {		
			// CRMF EncryptedValue has no public key field, which is why the caller must supply the
			// bytes for Sm2EnvelopedKey's public key.
			EncryptedValue encryptedValue = EncryptedValue.getInstance(encryptedValueData);
			if(encryptedValue == null)	throw new PkiException("11013004","解析数字信封失败");
			DERBitString encValue = encryptedValue.getEncValue();
			DERBitString encSymmKey = encryptedValue.getEncSymmKey();
			AlgorithmIdentifier keyAlg = encryptedValue.getKeyAlg();
			AlgorithmIdentifier symmAlg = encryptedValue.getSymmAlg();
			// Only SM2 key encryption is accepted. symmAlg and encValue are copied across without
			// checks, so the result's symAlgId may differ from the SM4 ECB identifier that
			// decodeSM2EnvelopedKey requires.
			if(keyAlg.getAlgorithm().equals(GMObjectIdentifiers.sm2encrypt)) {
				// The octets of encSymmKey are parsed as an SM2Cipher; a malformed value raises
				// IOException, reported as 11013003.
				SM2Cipher sm2Cipher = new SM2Cipher(encSymmKey.getOctets());
				DERBitString publicKey = new DERBitString(pub);
				return new Sm2EnvelopedKey(symmAlg, sm2Cipher, publicKey, encValue);
			}else {
				throw new PkiException("11013007","SM2保护密钥算法标识不匹配" + keyAlg);
			}
		} 
		 catch (IOException e) {
			throw new PkiException("11013003","构造数字信封对象失败",e); 
		} 
	
	}
	
	/**
	 * 生成CA RSA私钥信封，使用3DES加密私钥，使用RSA公钥加密会话密钥
	 * @param bjcaPub	加密公钥
	 * @param privateKey 待加密私钥
	 * @return 私钥信封字节
	 * @throws PkiException
	 */
	public byte[] genCARsaPriKeyEnvelop(BjcaKey bjcaPub, byte[] privateKey) throws PkiException {
		
		// A DESede session key is requested with length 128; its raw bytes are what RSA encrypts
		// below.
		BjcaKey bjcaKey = provider.genSymmKey(new AlgPolicy("DESede",new GenKeyParam(false)), 128);
		byte[] iv = new byte[] {0, 1, 2, 3, 4, 5, 6, 7};
		byte[] encKey = provider.encrypt(new AlgPolicy("DESede/CBC/PKCS5Padding",new IVParam(iv)), bjcaKey, privateKey);
		byte[] encSessionKey = provider.encrypt(new AlgPolicy("RSA/ECB/PKCS1PADDING"), bjcaPub, bjcaKey.getKey());
		// Both length fields are four-byte little-endian, matching Pack.littleEndianToInt in
		// parseCARsaPriKeyEnvelop.
		byte[] sessionKeyLen = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(encSessionKey.length).array();
		// The total counts everything after itself: the four-byte session-key length, the
		// encrypted session key and the private-key ciphertext.
		byte[] totalLen = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(encSessionKey.length + encKey.length + sessionKeyLen.length).array();
		return Arrays.concatenate(totalLen,sessionKeyLen, encSessionKey, encKey);
	}
	
	/**
	 * 将Sm2EnvelopedKey转换为EncryptedValue
	 * @param sm2EnvelopedKeyData  Sm2EnvelopedKey数据
	 * @return EncryptedValue对象
	 * @throws PkiException
	 */
	public static EncryptedValue sm2EnvelopedKeyToEncryptedValue(byte[] sm2EnvelopedKeyData) throws PkiException {
		
		try {
	        	// Reverses encryptedValueToSm2EnvelopedKey: the SM2 ciphertext is DER-encoded into
	        	// encSymmKey, and the encrypted private key becomes encValue.
	        	Sm2EnvelopedKey sm2EnvelopedKey = new Sm2EnvelopedKey(sm2EnvelopedKeyData);
	    		SM2Cipher symEncryptedKey = sm2EnvelopedKey.getSymEncryptedKey();   	            
	    	    byte[] encoded = symEncryptedKey.getEncoded();
	    	    
	    		DERBitString derBitString = new DERBitString(encoded);
	    	    
				DERBitString sm2EncPrivateKey = sm2EnvelopedKey.getSm2EncPrivateKey();
				AlgorithmIdentifier symAlgId = sm2EnvelopedKey.getSymAlgId();
	    	   
				// keyAlg is written without parameters and is the OID that
				// encryptedValueToSm2EnvelopedKey checks for.
				AlgorithmIdentifier algId = new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt);
	    	  
			    // intendedAlg and valueHint stay null and the stored public key is dropped, so
			    // converting back requires the public key to be supplied again.
			    return new EncryptedValue(null, symAlgId, derBitString, algId, null, sm2EncPrivateKey);
		} catch (IOException e) {
			throw new PkiException("11013003","构造数字信封对象失败",e); 
		}
	
	}

	public byte[] genCARsaPriKeyEnvelop(BjcaKey bjcaPub, BjcaKey bjcaPri) throws PkiException {
		return genCARsaPriKeyEnvelop(bjcaPub, bjcaPri.getKey());
	}

	/**
	 * 生成CA SM2私钥信封，使用SM4加密私钥，使用SM2加密SM4密钥
	 * @param bjcaPub	加密公钥 用于加密SM4密钥
	 * @param bjcaPri	待加密的SM2私钥
	 * @return	密钥信封二进制码流
	 * @throws PkiException
	 */
	public byte[] genCASM2PriKeyEnvelop(BjcaKey bjcaPub, BjcaKey bjcaPri) throws PkiException {
		
		/**
		 * 生成用于加密SM2私钥的SM4密钥
		 */
		BjcaKey bjcaKey = provider.genSymmKey(new AlgPolicy("SM4",new GenKeyParam(false)), 128);
		
		/**
		 * 使用SM2算法加密SM4密钥
		 */
		byte[] encSymmKey = provider.encrypt(new AlgPolicy("SM2"), bjcaPub, bjcaKey.getKey());
		/**
		 * 使用SM4加密SM2私钥
		 */
		byte[] encPri = provider.encrypt(new AlgPolicy("SM4/ECB/NoPadding"), bjcaKey, bjcaPri.getKey());
		
		byte[] c;
		byte[] cLen;
		byte[] m;
		byte[] mLen;
		byte[] x;
		byte[] xLen;
		byte[] y;
		byte[] yLen;
		try {
			// The SM2 ciphertext is split into its four parts so each can carry its own two-byte
			// length; any failure there is reported as 11013006.
			SM2Cipher sm2Cipher = new SM2Cipher(encSymmKey);
		    c = sm2Cipher.getCipherText().getOctets();
		    cLen = getLastTwoBytesOfInt(c.length);
		    m = sm2Cipher.getHash().getOctets();
		    mLen = getLastTwoBytesOfInt(m.length);
		    // BigInteger.toByteArray adds a leading zero byte when the top bit is set, so a
		    // coordinate may be 33 bytes rather than 32; its length prefix records whichever size
		    // results.
		    x = sm2Cipher.getX().getValue().toByteArray();
		    xLen = getLastTwoBytesOfInt(x.length);
		    y = sm2Cipher.getY().getValue().toByteArray();
		    yLen = getLastTwoBytesOfInt(y.length);
		} catch (Exception e) {
			throw new PkiException("11013006","SM2保护密钥解析失败",e); 
		}
		    
	    int realCipherLen = x.length + y.length + m.length + c.length;
	    // The extra 8 bytes are the four two-byte prefixes xLen, yLen, mLen and cLen that follow
	    // cipherLen.
	    byte[] cipherLen = getLastTwoBytesOfInt(realCipherLen + 8);
	    /**
	     * 由SM2私钥计算对应的公钥
	     */
	    byte[] pub = JeProvider.getInstance().SM2PointMul(null, bjcaPri.getKey());
	    byte[] pubKeyLen = getLastTwoBytesOfInt(pub.length);
	    byte[] encPriLen = getLastTwoBytesOfInt(encPri.length);
	    // These constants fill the block, algorithm and version slots that parseCASm2PriKeyEnvelop
	    // reads at offsets 6, 4 and 2; the parser returns only the algorithm bytes.
	    byte[] block = new byte[]{0x01, 0x00};
	    byte[] alg = new byte[]{0x04, 0x01};
	    byte[] version = new byte[]{0x00, 0x01};
	    // The 20 counts the ten two-byte fields written after totalLen: version, alg, block,
	    // encPriLen, pubKeyLen, cipherLen, xLen, yLen, mLen and cLen. totalLen does not count
	    // itself.
	    byte[] totalLen = getLastTwoBytesOfInt(encPri.length + bjcaPub.getKey().length + 20 + realCipherLen);
	    
    	// The byte order here must match the parser's offsets field for field: each length
    	// precedes its value, and the SM2 parts run x, y, m, c.
    	return ByteArrayUtil.merge(totalLen, version, alg, block, encPriLen, encPri, pubKeyLen, pub, cipherLen, xLen, x, yLen, y, mLen, m, cLen, c);
	}
	
	/**
	 * 获取int低2位
	 * @param data
	 * @return
	 */
	private byte[] getLastTwoBytesOfInt(int data) {
		// Copies bytes 2 and 3 of the four-byte array from ByteArrayUtil.intToByte; the SM2 parser
		// reads each such pair with bigEndianByteToInt, so the two must agree on byte order.
		byte[] result = new byte[2];
		byte[] len = ByteArrayUtil.intToByte(data);
		System.arraycopy(len, 2, result, 0, result.length);
		return result;
	}
	/**
	 * Computed once at class load from the runtime MXBean name and used only as part of the
	 * temporary file prefix.
	 */
	private static String PID_NAME = ManagementFactory.getRuntimeMXBean().getName();
	/**
	 * 数字信封加密
	 * @param asymPolicy 使用的非对称算法
	 * @param symmPolicy 使用的对称算法
	 * @param inputStream 数据输入流
	 * @param stream 输出信息流
	 * @param asymCert   公钥证书
	 * @throws PkiException
	 */
	public synchronized void encodeEnvelop(AlgPolicy asymPolicy,AlgPolicy symmPolicy,InputStream inputStream,FileOutputStream stream, String asymCert) throws PkiException {
		
		// The algorithm checks are the same as in the byte-array version. The method is
		// synchronized on the instance, so concurrent calls on one EnvelopUtil run one at a time.
		if(!AlgConstant.checkEnvelopSymmEncDecAlg(symmPolicy.getPolicyType())||
				!AlgConstant.checkAsymEncDecAlg(asymPolicy.getPolicyType())){
			throw new PkiException("11013001",
					"数字信封加密失败 不支持的算法类型 asymPolicy= "+asymPolicy.getPolicyType() 
					+" symmPolicy= "+symmPolicy.getPolicyType());
		}			
		byte p7Envelop[] = null;		
		 FileInputStream temporaryFile = null;
		  File file = null;
		try {
			if(symmPolicy.getParam() == null)
				throw new PkiException("11013001","数字信封加密失败 缺少操作参数错误 SymmCipherParam is null");
			
			SymmCipherParam symmCipherParam = (SymmCipherParam)symmPolicy.getParam();
			String symmKeyAlg = AlgConstant.convertSymmAlgToSymmKeyAlg(symmPolicy.getPolicyType());
			AlgPolicy genKey = new AlgPolicy(symmKeyAlg,symmCipherParam.getGenKeyParam());
						
			BjcaKey symmKey = provider.genSymmKey(genKey,symmCipherParam.getKeyLen());
			
			AlgPolicy encryptPolicy = new AlgPolicy(symmPolicy.getPolicyType(), symmCipherParam.getIvParam());
			// 每次调用各用一个临时文件，并发的加密互不覆盖
			file = File.createTempFile("temporary-" + PID_NAME, null, new File("."));
			boolean encrypt;
			// try-with-resources closes the temporary output before the file is reopened for
			// reading, so all ciphertext written in 1024-byte steps has reached the file.
			try (FileOutputStream temporary = new FileOutputStream(file)) {
				//对称加密
				encrypt = provider.encrypt(encryptPolicy, symmKey, inputStream,temporary,1024);
			}
			// A false result from the provider becomes a PkiException, which the catch below
			// rewraps under 11013001.
			if (!encrypt) {
				throw new PkiException("数字信封加密失败");
			}
			
			temporaryFile = new FileInputStream(file);
			
			// As in the byte-array version, one certificate supplies both the encrypting public
			// key and the issuer and serial number.
			BjcaKey publicKey = KeyPairUtil.certToKey(Base64.decode(asymCert));
			//非对称加密
			byte[] encKey = provider.encrypt(asymPolicy, publicKey, symmKey.getKey());
			//封包
			ASN1Integer version = new ASN1Integer(0L);
			ASN1Integer recipientVersion = new ASN1Integer(0L);
			
			Certificate certOb = CertificateUtil.convertToCertificate(Base64.decode(asymCert));
			IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(certOb.getIssuer(), certOb.getSerialNumber().getPositiveValue());
			
			AlgorithmIdentifier derAlgEncKey = new AlgorithmIdentifier(AlgConstant.convertAlgNameToEncryptOid(asymPolicy.getPolicyType()),DERNull.INSTANCE);
			DEROctetString derEncKey = new DEROctetString(encKey);
			
			ASN1EncodableVector recipientVector = new ASN1EncodableVector();
			recipientVector.add(recipientVersion);
			recipientVector.add(issuerAndSerialNumber);
			recipientVector.add(derAlgEncKey);
			recipientVector.add(derEncKey);
			ASN1Sequence recipientInfo = new  DERSequence(recipientVector);
			
			// The IV rule is the same as in the byte-array version: an octet string for CBC
			// policies, NULL otherwise.
			ASN1Encodable encodable = DERNull.INSTANCE;
			if (symmPolicy.getPolicyType().contains("CBC")) {
				encodable = new DEROctetString(symmCipherParam.getIvParam().getIv());
			}
			
			AlgorithmIdentifier derAlg = new AlgorithmIdentifier(AlgConstant.convertAlgNameToOid(symmPolicy.getPolicyType()),encodable);		
						
			DERSet recipientInfos = new DERSet(recipientInfo);
			ASN1ObjectIdentifier contentType = AlgConstant.convertAlgToPkcs7DataOid(asymPolicy.getPolicyType());
			// The encrypted content wraps the open temporary file stream instead of a byte array;
			// the rest of the structure is built as in the byte-array version.
			DEROctetStringForBigFile encContent = new DEROctetStringForBigFile(temporaryFile);
			BERTaggedObject berTag = new BERTaggedObject(false, 0, encContent);
			
			ASN1EncodableVector contVector = new ASN1EncodableVector();
			contVector.add(contentType);
			contVector.add(derAlg);
			contVector.add(berTag);
			DERSequence cont = new DERSequence(contVector);
			
			ASN1EncodableVector envVector = new ASN1EncodableVector();
			envVector.add(version);
			envVector.add(recipientInfos);
			envVector.add(cont);
			DERSequence env = new DERSequence(envVector);
			
			ASN1EncodableVector p7Vector = new ASN1EncodableVector();
			p7Vector.add(AlgConstant.convertAlgToEnvelopedDataOid(asymPolicy.getPolicyType()));
			
			DERTaggedObject dtCont = new DERTaggedObject(true, 0, env);
			
			p7Vector.add(dtCont);
			DERSequence p7 = new DERSequence(p7Vector);
			
			p7Envelop = p7.getEncoded();	
			
			// The encoded structure is written first, then whatever the temporary file stream
			// still yields is copied after it in 1024-byte chunks with a flush after each; the
			// caller's stream is left open.
			stream.write(p7Envelop);
			
			byte[] data = new byte[1024];
			int i;
			while((i=temporaryFile.read(data))>0) {					
				stream.write(data,0,i);
				stream.flush();
			}							
		}catch(Exception e){	
			
			// Any failure, including the provider's false result, is reported as 11013001 with the
			// cause attached.
			throw new PkiException("11013001","数字信封加密失败",e); 
		}finally {
			// Runs on success and failure alike: the input stream is closed with close errors
			// ignored, and the temporary file is deleted.
			if (null != temporaryFile) {
				try {
					temporaryFile.close();
				} catch (Exception e) {
				}
				temporaryFile = null;
			}
			if (null != file) {
				file.delete();
			}
		}			
	}
}
