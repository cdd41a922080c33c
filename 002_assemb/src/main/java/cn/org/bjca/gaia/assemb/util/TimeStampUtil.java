/*
 * Builds and checks RFC 3161-style timestamps, using the supplied GaiaProvider for all hashing,
 * signing and signature checks. Requests are built from data or from a ready digest: SM3 goes
 * through TsReqGenerator, while SHA1 and SHA256 go through the standard generator with a
 * time-based nonce. Issuing a timestamp follows a fixed sequence. The request is parsed and its
 * digest algorithm is matched to the signing policy. TsGenerator then produces the TSTInfo, whose
 * digest is combined with a SHA1 digest of the signer certificate into signed attributes. Those
 * attributes are hashed and signed. The CMS variants wrap or unwrap a TimeStampResp around the
 * same token. Verification returns 1 or a negative code, checking in turn the data digest, the
 * signature and the certificate validity window.
 */
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.asn1.ASN1Object;
import cn.org.bjca.gaia.asn1.ASN1ObjectIdentifier;
import cn.org.bjca.gaia.asn1.ASN1Sequence;
import cn.org.bjca.gaia.asn1.cmp.PKIStatus;
import cn.org.bjca.gaia.asn1.cmp.PKIStatusInfo;
import cn.org.bjca.gaia.asn1.cms.ContentInfo;
import cn.org.bjca.gaia.asn1.tsp.TimeStampResp;
import cn.org.bjca.gaia.asn1.x509.Certificate;
import cn.org.bjca.gaia.assemb.base.GaiaProvider;
import cn.org.bjca.gaia.assemb.cert.BjcaCert;
import cn.org.bjca.gaia.assemb.constant.AlgConstant;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.assemb.generator.TsGenerator;
import cn.org.bjca.gaia.assemb.generator.TsReqGenerator;
import cn.org.bjca.gaia.assemb.param.AlgPolicy;
import cn.org.bjca.gaia.assemb.param.BjcaKey;
import cn.org.bjca.gaia.assemb.param.SM3Param;
import cn.org.bjca.gaia.assemb.structure.BjcaTimeStamp;
import cn.org.bjca.gaia.tsp.TSPAlgorithms;
import cn.org.bjca.gaia.tsp.TimeStampRequest;
import cn.org.bjca.gaia.tsp.TimeStampRequestGenerator;
import cn.org.bjca.gaia.util.Arrays;
import cn.org.bjca.gaia.util.encoders.Base64;

import java.math.BigInteger;
import java.util.Date;

public class TimeStampUtil {

    /**
     * The single provider is shared by every method. It is never null-checked, so a null provider
     * fails on the first hash or sign call.
     */
    private GaiaProvider provider = null;

    public TimeStampUtil(GaiaProvider provider) {
        this.provider = provider;
    }

    /**
     * 生成时间戳请求
     * @param algPolicy 算法策略
     * @param oriData 需要申请时间戳的原文
     * @param isAttachCert 请求是否需要携带申请证书
     * @return 时间戳申请
     * @throws PkiException
     */
    public byte[] createTsReq(AlgPolicy algPolicy, byte[] oriData, boolean isAttachCert) throws PkiException {
        // Only SHA1, SHA256 and SM3 are accepted. The check runs before hashing, so an unsupported
        // policy never reaches the provider.
        String policyType = algPolicy.getPolicyType();

        if (!policyType.equals("SHA1") && !policyType.equals("SHA256") && !policyType.equals("SM3")) {
            throw new PkiException("11014001", "产生时间戳请求失败" + "不支持的算法类型 " + policyType);
        }
        // The policy type also selects the digest algorithm, so the same policy object is passed
        // on to createTsReqByHash for the OID mapping.
        byte[] hash = provider.hash(algPolicy, oriData);
        return createTsReqByHash(algPolicy, hash, isAttachCert);

    }


    /**
     * 生成时间戳请求
     * @param algPolicy 算法策略
     * @param hash hash算法产生的摘要
     * @param isAttachCert 请求是否需要携带申请证书
     * @return 时间戳申请
     * @throws PkiException 生成时间戳申请失败
     */
    public byte[] createTsReqByHash(AlgPolicy algPolicy, byte[] hash, boolean isAttachCert) throws PkiException {
        String policyType = algPolicy.getPolicyType();

        if (!policyType.equals("SHA1") && !policyType.equals("SHA256") && !policyType.equals("SM3")) {
            throw new PkiException("11014001", "产生时间戳请求失败" + "不支持的算法类型 " + policyType);
        }
        // After the check above, exactly one branch matches, so digestAlgorithm is never left
        // null.
        ASN1ObjectIdentifier digestAlgorithm = null;
        if (policyType.equals("SHA1")) {
            digestAlgorithm = TSPAlgorithms.SHA1;
        } else if (policyType.equals("SHA256")) {
            digestAlgorithm = TSPAlgorithms.SHA256;
        } else if (policyType.equals("SM3")) {
            digestAlgorithm = TSPAlgorithms.SM3;
        }

        byte[] req = null;
        // SM3 requests are built by TsReqGenerator, and the shown call passes no nonce. Any
        // failure is wrapped with code 11014001 and the policy name.
        if (policyType.equals("SM3")) {
            TsReqGenerator tsReqGenerator = new TsReqGenerator();
            try {
                req = tsReqGenerator.generate(digestAlgorithm, hash, isAttachCert);
            }catch (Exception e) {
                throw new PkiException("11014001", "产生时间戳请求失败" + " " + policyType, e);
            }
        } else {
            TimeStampRequestGenerator timeStampRequestGenerator = new TimeStampRequestGenerator();
            // The flag is stored in the request, asking the server to include its certificate in
            // the response.
            timeStampRequestGenerator.setCertReq(isAttachCert);
            // The nonce is the current time in milliseconds, e.g. 1700000000000. It is taken for
            // each request, so requests in different milliseconds carry different nonces.
            BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
            try {
                TimeStampRequest timeStampRequest =
                        timeStampRequestGenerator
                                .generate(digestAlgorithm, hash, nonce);
                req = timeStampRequest.getEncoded();
            } catch (Exception e) {
                throw new PkiException("11014001", "产生时间戳请求失败" + " " + policyType, e);
            }
        }
        return req;

    }


    /**
     * 根据时间戳请求产生时间戳
     * @param algPolicy 算法策略
     * @param bjcaKey 签发者私钥
     * @param tsReq 时间戳请求
     * @param tsCert 签发者证书
     * @return 时间戳
     * @throws PkiException 根据时间戳请求产生时间戳失败
     */
    public byte[] createTsResp(AlgPolicy algPolicy, BjcaKey bjcaKey, byte[] tsReq, String tsCert) throws PkiException {
        // Uses the current time as the issue time.
        return createTsResp(algPolicy, bjcaKey, tsReq, tsCert, new Date());
    }


    /**
     * 根据时间戳请求产生时间戳
     * @param algPolicy 算法策略
     * @param bjcaKey 签发者私钥
     * @param tsReq 时间戳请求
     * @param tsCert 签发者证书
     * @param date 签发时间
     * @return 时间戳
     * @throws PkiException 根据时间戳请求产生时间戳失败
     */
    public byte[] createTsResp(AlgPolicy algPolicy, BjcaKey bjcaKey, byte[] tsReq, String tsCert, Date date) throws PkiException {
        String policyType = algPolicy.getPolicyType();

        // Only SM3WithSM2, SHA256WithRSA and SHA1WithRSA can sign timestamps.
        if (!policyType.equals("SM3WithSM2")
                && !policyType.equals("SHA256WithRSA")
                && !policyType.equals("SHA1WithRSA")) {
            throw new PkiException("11014002", "根据时间戳请求产生时间戳失败 " + "不支持的算法类型 " + policyType);
        }
        byte[] ts = null;
        try {
            TimeStampRequest timeStampRequest = null;
            // SM3WithSM2 requests are first converted into a standard TimeStampRequest. The other
            // requests are parsed directly as standard DER requests.
            if (policyType.equals("SM3WithSM2")) {
                TsReqGenerator tsReqGenerator = new TsReqGenerator();
                timeStampRequest = tsReqGenerator.convertReqToStandardReq(tsReq);
            } else {
                timeStampRequest = new TimeStampRequest(tsReq);
            }
            // 判断请求中摘要算法提取内容是否与传入一致
            String reqHashAlg = AlgConstant.convertOidToAlgName(timeStampRequest.getMessageImprintAlgOID());
            String policyAlg = AlgConstant.convertSignAlgToHashAlg(policyType);
            if (!reqHashAlg.equals(policyAlg)) {
                throw new PkiException("11014002", "根据时间戳请求产生时间戳失败 " + "请求中摘要算法与策略中传入摘要算法不一致，" + "policy hashAlg =" + policyAlg + ", req hashAlg = " + reqHashAlg);
            }

            // tsCert is Base64 of a DER certificate. It is the only certificate handed to
            // TsGenerator.
            byte[] signCertBytes = Base64.decode(tsCert);
            ASN1Object signCertPkcs = ASN1Util.checkAndGetASN1Object(signCertBytes);
            Certificate signCertOb = Certificate.getInstance(signCertPkcs);
            Certificate[] certs = new Certificate[]{signCertOb};

            // 产生TST_info
            TsGenerator tsGenerator = new TsGenerator(timeStampRequest, certs, date);
            byte[] timeStampInfo = tsGenerator.getTimeStampInfo();
            String hashAlg = AlgConstant.convertSignAlgToHashAlg(algPolicy.getPolicyType());
            AlgPolicy hashPolicy = new AlgPolicy(hashAlg);
            // 产生摘要
            byte[] hash = provider.hash(hashPolicy, timeStampInfo);
            // The certificate digest is always SHA1 over the raw certificate bytes, whatever the
            // signing policy.
            AlgPolicy certPolicy = new AlgPolicy("SHA1");
            byte[] certHash = provider.hash(certPolicy, signCertBytes);
            byte[] attrBytes = tsGenerator.assembAttr(hash, certHash);
            // For SM3, the signer's public key is attached as a parameter only after the TSTInfo
            // digest. So only the attribute digest below is computed with it.
            if (hashAlg.equals("SM3")) {
                BjcaCert bjcaCert = new BjcaCert(signCertBytes);
                SM3Param sm3Param = new SM3Param(bjcaCert.getPublicKeyData());
                hashPolicy.setParam(sm3Param);
            }
            byte[] attrHash = provider.hash(hashPolicy, attrBytes);
            // The full sign policy signs the already-hashed attributes. The signature is then
            // embedded by the same generator.
            byte[] signValue = provider.signHashedData(algPolicy, attrHash, bjcaKey);
            ts = tsGenerator.getEncoded(signValue);
        } catch (Exception e) {
            throw new PkiException("11014002", "根据时间戳请求产生时间戳失败 " + policyType, e);
        }
        return ts;
    }


    /**
     * 生成时间戳响应 - cms
     * @param algPolicy 算法策略
     * @param bjcaKey 签发者私钥
     * @param tsReq 时间戳请求
     * @param tsCert 签发者证书
     * @param date 签发时间
     * @return
     * @throws PkiException 根据时间戳请求产生时间戳失败
     */
    public byte[] createTsRespCMS(AlgPolicy algPolicy, BjcaKey bjcaKey, byte[] tsReq, String tsCert, Date date) throws PkiException {
        byte[] ts = null;
        try {
            // Reuses createTsResp, then parses its output as an ASN1Sequence and wraps it as a
            // ContentInfo inside a TimeStampResp with status granted. PkiExceptions are rethrown
            // unchanged so their codes survive, and other failures become 11014002.
            ts = createTsResp(algPolicy, bjcaKey, tsReq, tsCert, date);
            PKIStatusInfo pkiStatusInfo = new PKIStatusInfo(PKIStatus.granted);
            ts = new TimeStampResp(pkiStatusInfo, new ContentInfo(ASN1Sequence.getInstance(ts))).getEncoded("DER");
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw new PkiException("11014002", "根据时间戳请求产生时间戳失败 " + algPolicy.getPolicyType(), e);
        }
        return ts;
    }


    /**
     * 生成时间戳响应 - cms
     * @param algPolicy 算法策略
     * @param bjcaKey 签发者私钥
     * @param tsReq 时间戳请求
     * @param tsCert 签发者证书
     * @return
     * @throws PkiException 根据时间戳请求产生时间戳失败
     */
    public byte[] createTsRespCMS(AlgPolicy algPolicy, BjcaKey bjcaKey, byte[] tsReq, String tsCert) throws PkiException {
        // Uses the current time as the issue time.
        return createTsRespCMS(algPolicy, bjcaKey, tsReq, tsCert, new Date());
    }


    /**
     * 校验时间戳 - cms
     * @param inputData 签名的原始数据
     * @param timeStamp 时间戳
     * @param cert 签发者证书
     * @return 验证时间戳结果； 1 验签通过；-1 摘要校验通过，验签失败；-2 摘要校验失败；-3 签发时间早于证书有效期开始时间；-4 签发时间晚于证书有效期结束时间
     * @throws PkiException 验证时间戳失败
     */
    public int verifyCMSTs(byte[] inputData, byte[] timeStamp, String cert) throws PkiException {
        try {
            TimeStampResp timeStampResp = TimeStampResp.getInstance(timeStamp);
            // Only the timeStampToken is kept. The status field of the response is not examined
            // before verification.
            timeStamp = timeStampResp.getTimeStampToken().getEncoded("DER");
            return verifyTs(inputData, timeStamp, cert);
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw new PkiException("11014004", "验证时间戳失败", e);
        }
    }


    /**
     * 校验时间戳
     * @param inputData 签名的原始数据
     * @param timeStamp 时间戳
     * @param cert 签发者证书
     * @return 验证时间戳结果； 1 验签通过；-1 摘要校验通过，验签失败；-2 摘要校验失败；-3 签发时间早于证书有效期开始时间；-4 签发时间晚于证书有效期结束时间
     * @throws PkiException 验证时间戳失败
     */
    public int verifyTs(byte[] inputData, byte[] timeStamp, String cert) throws PkiException {
        // Parsing failures come from the BjcaTimeStamp constructor.
        BjcaTimeStamp bjcaTimeStamp = parseTsStructure(timeStamp);
        byte[] certFromTs = bjcaTimeStamp.getSignCert();
        byte[] signCert = null;
        // 调用者传入的签发者证书优先于时间戳内携带的证书
        if (cert == null) {
            if (certFromTs == null) {
                throw new PkiException("11014004", "验证时间戳失败, verify timeStamp fail, need a signCert!");
            } else {
                signCert = certFromTs;
            }
        } else {
            signCert = Base64.decode(cert);
        }
        //提取签名数据
        byte[] attri = bjcaTimeStamp.getAttribute();
        byte[] signValue = bjcaTimeStamp.getSignValue();
        // 验证hash(原文) == TST内hash
        byte[] hashFromTst = bjcaTimeStamp.getHashFromTst();
        String hashAlg = bjcaTimeStamp.getHashAlg();
        // The timestamp's own hash algorithm, not a caller choice, decides how inputData is
        // hashed. This policy carries no SM3 parameter yet.
        AlgPolicy algPolicy = new AlgPolicy(hashAlg);

        byte[] oriHash = provider.hash(algPolicy, inputData);
        boolean isHashEqual = Arrays.areEqual(oriHash, hashFromTst);
        // The digest check runs first, so mismatched data returns -2 even if the signature is also
        // bad.
        if (!isHashEqual) {
            return -2;
        }

        BjcaCert bjcaCert = new BjcaCert(signCert);
        // The SM3 parameter is set on the same policy only after the data digest. So only the
        // attribute digest uses the signer's public key.
        if (hashAlg.equals("SM3")) {
            SM3Param sm3Param = new SM3Param(bjcaCert.getPublicKeyData());
            algPolicy.setParam(sm3Param);
        }
        byte[] hash = provider.hash(algPolicy, attri);
        // The sign algorithm is derived from the hash algorithm, e.g. SM3 maps to the SM2 scheme
        // used at issue time.
        String toSignAlg = AlgConstant.convertHashAlgToSignAlg(hashAlg);
        AlgPolicy tsPolicy = new AlgPolicy(toSignAlg);
        boolean verifySignHashedData = provider.verifySignHashedData(tsPolicy, hash, signValue, bjcaCert.getPublicKey());
        if (!verifySignHashedData) {
            return -1;
        }

        Date signTime = bjcaTimeStamp.getSignTime();
        Date notBefore = bjcaCert.getNotBefore();
        Date notAfter = bjcaCert.getNotAfter();
        // The validity window is checked only after a good signature. The bounds are inclusive: a
        // signTime equal to notBefore or notAfter still returns 1.
        if (signTime.before(notBefore)) {
            return -3;
        }
        if (signTime.after(notAfter)) {
            return -4;
        }

        return 1;
    }


    /**
     * 校验时间戳 - cms
     * @param inputData 签名的原始数据的摘要
     * @param timeStamp 时间戳
     * @param cert 签发者证书
     * @return 验证时间戳结果； 1 验签通过；-1 摘要校验通过，验签失败；-2 摘要校验失败；-3 签发时间早于证书有效期开始时间；-4 签发时间晚于证书有效期结束时间
     * @throws PkiException 验证时间戳失败
     */
    public int verifyCMSTsByHash(byte[] inputData, byte[] timeStamp, String cert) throws PkiException {
        try {
            TimeStampResp timeStampResp = TimeStampResp.getInstance(timeStamp);
            timeStamp = timeStampResp.getTimeStampToken().getEncoded("DER");
            return verifyTsByHash(inputData, timeStamp, cert);
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw new PkiException("11014004", "验证时间戳失败", e);
        }
    }


    /**
     * 校验时间戳
     * @param hash 签名的原始数据的摘要
     * @param timeStamp 时间戳
     * @param cert 签发者证书
     * @return 验证时间戳结果； 1 验签通过；-1 摘要校验通过，验签失败；-2 摘要校验失败；-3 签发时间早于证书有效期开始时间；-4 签发时间晚于证书有效期结束时间
     * @throws PkiException 验证时间戳失败
     */
    public int verifyTsByHash(byte[] hash, byte[] timeStamp, String cert) throws PkiException {
        // Identical to verifyTs, except the caller supplies the digest. It must be computed with
        // the timestamp's hash algorithm, or -2 results.
        BjcaTimeStamp bjcaTimeStamp = parseTsStructure(timeStamp);
        byte[] certFromTs = bjcaTimeStamp.getSignCert();
        byte[] signCert = null;
        // 调用者传入的签发者证书优先于时间戳内携带的证书
        if (cert == null) {
            if (certFromTs == null) {
                throw new PkiException("11014004", "验证时间戳失败, verify timeStamp fail, need a signCert!");
            } else {
                signCert = certFromTs;
            }
        } else {
            signCert = Base64.decode(cert);
        }
        //提取签名数据
        byte[] attri = bjcaTimeStamp.getAttribute();
        byte[] signValue = bjcaTimeStamp.getSignValue();
        // 验证传入摘要 == TST内hash
        byte[] hashFromTst = bjcaTimeStamp.getHashFromTst();
        String hashAlg = bjcaTimeStamp.getHashAlg();
        AlgPolicy algPolicy = new AlgPolicy(hashAlg);

        // A digest of a different length never matches, and also yields -2.
        boolean isHashEqual = Arrays.areEqual(hash, hashFromTst);
        if (!isHashEqual) {
            return -2;
        }

        BjcaCert bjcaCert = new BjcaCert(signCert);
        if (hashAlg.equals("SM3")) {
            SM3Param sm3Param = new SM3Param(bjcaCert.getPublicKeyData());
            algPolicy.setParam(sm3Param);
        }
        // This digest covers only the signed attributes, computed as at issue time, with the SM3
        // public-key parameter when applicable.
        byte[] attriHash = provider.hash(algPolicy, attri);
        String toSignAlg = AlgConstant.convertHashAlgToSignAlg(hashAlg);
        AlgPolicy tsPolicy = new AlgPolicy(toSignAlg);
        boolean verifySignHashedData = provider.verifySignHashedData(tsPolicy, attriHash, signValue, bjcaCert.getPublicKey());
        if (!verifySignHashedData) {
            return -1;
        }

        Date signTime = bjcaTimeStamp.getSignTime();
        Date notBefore = bjcaCert.getNotBefore();
        Date notAfter = bjcaCert.getNotAfter();
        // The same inclusive window applies: -3 if issued before notBefore, -4 if after notAfter.
        if (signTime.before(notBefore)) {
            return -3;
        }
        if (signTime.after(notAfter)) {
            return -4;
        }

        return 1;
    }


    /**
     * 解析时间戳返回时间戳结构
     * @param timeStamp 时间戳
     * @return BJCATimeStamp 结构
     * @throws PkiException 解析时间戳失败
     */
    public BjcaTimeStamp parseTsStructure(byte[] timeStamp) throws PkiException {
        // Parsing is delegated entirely to the BjcaTimeStamp constructor, which both verify
        // methods rely on for fields.
        BjcaTimeStamp bjcaTimeStamp = new BjcaTimeStamp(timeStamp);
        return bjcaTimeStamp;
    }
}
