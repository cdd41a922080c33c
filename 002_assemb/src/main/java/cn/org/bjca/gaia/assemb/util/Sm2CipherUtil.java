/*
 * Converts raw SM2 byte layouts into DER SEQUENCE structures. The two ciphertext methods read
 * fixed byte ranges and emit SEQUENCE { x INTEGER, y INTEGER, c3 OCTET STRING, c2 OCTET STRING }.
 * The signature method emits SEQUENCE { r INTEGER, s INTEGER }.
 */
package cn.org.bjca.gaia.assemb.util;

import cn.org.bjca.gaia.asn1.ASN1Encodable;
import cn.org.bjca.gaia.asn1.ASN1EncodableVector;
import cn.org.bjca.gaia.asn1.ASN1Integer;
import cn.org.bjca.gaia.asn1.DEROctetString;
import cn.org.bjca.gaia.asn1.DERSequence;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.util.Arrays;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * @ClassName Sm2CipherUtil
 * @Description sm2密文数据工具类
 **/
public class Sm2CipherUtil {


    /**
     * 组装0018规范里面的sm2密文，返回DERSequence
     * @param cipherText0018 0018的sm2密文
     * @return
     */
    public static DERSequence sm2Cipher0018ToDer(byte[] cipherText0018) {
        //抽取c1x + c1y + c2 + c3
        byte[] c1x = Arrays.copyOfRange(cipherText0018,0x20,0x40);
        // Fixed offsets: c1x is bytes 32–63, c1y is bytes 96–127, c3 is bytes 128–159, and c2 runs
        // from byte 164 to the end. Bytes 0–31, 64–95 and 160–163 are never read. For a 180-byte
        // input, c2 is 16 bytes.
        byte[] c1y = Arrays.copyOfRange(cipherText0018,0x60,0x80);
        byte[] c2 = Arrays.copyOfRange(cipherText0018,0xA4,cipherText0018.length);
        byte[] c3 = Arrays.copyOfRange(cipherText0018,0x80,0xA0);

        // Signum 1 makes BigInteger read the coordinate bytes as unsigned, so a leading byte of
        // 0x80 or more still gives a positive INTEGER. c3 is placed before c2 in the sequence,
        // whatever the extraction order.
        ASN1Encodable[] sm2EncodedArr = {new ASN1Integer(new BigInteger(1, c1x)),new ASN1Integer(new BigInteger(1, c1y)),
                new DEROctetString(c3),new DEROctetString(c2)};

        return new DERSequence(sm2EncodedArr);
    }

    /**
     * x+y+c2+c3 排列的sm2密文，改造成DER编码格式的sm2密文
     * ans1密文collections: SEQUENCE { x || y || c3(MAC) || c2(CipherText)}
     * @param realSm2Cipher 原始sm2密文
     * @return
     * @throws PkiException
     */
    public static synchronized byte[] buildC1C2C3ToSm2Cipher(byte[] realSm2Cipher) throws PkiException {

        try {
            byte[] c1x = new byte[32];
            byte[] c1y = new byte[32];
            // The input layout is x(32) || y(32) || c2 || c3(32), so c2 gets whatever is left
            // after 96 bytes. A 128-byte input yields a 32-byte c2. A 96-byte input yields an
            // empty c2. Anything shorter gives a negative array size, which the catch below wraps.
            byte[] c2 = new byte[realSm2Cipher.length - 96];
            byte[] c3 = new byte[32];

            // The relative gets consume the buffer in order. The four sizes above sum to exactly
            // the input length, so every byte lands in one part.
            ByteBuffer.wrap(realSm2Cipher).get(c1x).get(c1y).get(c2).get(c3);

            ASN1Encodable[] sm2EncodedArr = {new ASN1Integer(new BigInteger(1, c1x)),new ASN1Integer(new BigInteger(1, c1y)),
                    new DEROctetString(c3),new DEROctetString(c2)};

            // Any failure in splitting or encoding surfaces only as the PkiException below.
            return new DERSequence(sm2EncodedArr).getEncoded();
        } catch (Exception e) {
            throw new PkiException("encode sm2Cipher err",e);
        }
    }

    /**
     * @Description SM2原始签名数据 转带有DER编码的SM2签名数据
     * @param r,s @return byte[]
     **/
    public static byte[] sm2SignDataToDer(byte[] r, byte[] s) throws PkiException {
        try {
            // Both halves are converted before encoding. The sequence order is r then s,
            // regardless of conversion order.
            BigInteger sBigInteger = ByteArrayUtil.byteArray2BigInteger(s);
            BigInteger rBigInteger = ByteArrayUtil.byteArray2BigInteger(r);
            ASN1EncodableVector signedData = new ASN1EncodableVector();
            signedData.add(new ASN1Integer(rBigInteger));
            signedData.add(new ASN1Integer(sBigInteger));
            DERSequence signedDataSequence = new DERSequence(signedData);
            return signedDataSequence.getEncoded("DER");
        } catch (IOException e) {
            // An encoding failure is reported with the fixed code 11007012.
            throw new PkiException("11007012", "SM2签名构造失败");
        }
    }
}
