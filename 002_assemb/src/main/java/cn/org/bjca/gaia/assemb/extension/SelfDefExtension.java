/*
 * Represents one custom certificate extension as an OID, a criticality flag, an encoding label and
 * a text value, and converts between that text and DER bytes. The byte-array constructor picks the
 * label from the value's leading ASN.1 tag and reads the value out as text. encode goes the other
 * way: it rebuilds the typed ASN.1 object from the label and the text and returns its DER bytes.
 * The setters reject null or empty input, while encode needs only a label that is set and is one
 * of the six constants.
 */
package cn.org.bjca.gaia.assemb.extension;

import cn.org.bjca.gaia.asn1.ASN1Boolean;
import cn.org.bjca.gaia.asn1.ASN1InputStream;
import cn.org.bjca.gaia.asn1.ASN1Integer;
import cn.org.bjca.gaia.asn1.ASN1Primitive;
import cn.org.bjca.gaia.asn1.BERTags;
import cn.org.bjca.gaia.asn1.DERIA5String;
import cn.org.bjca.gaia.asn1.DEROctetString;
import cn.org.bjca.gaia.asn1.DERPrintableString;
import cn.org.bjca.gaia.asn1.DERUTF8String;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.gaia.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * 自定义扩展项
 */
public class SelfDefExtension implements Extension {

    /**
     * These six labels are the only encode types that encode accepts; setEncodeType takes any
     * non-empty string, so a different label is stored but makes encode throw 11020002.
     */
    public static final String PRINTABLESTRING = "Printable String";
    public static final String UTF8STRING = "UTF-8 String";
    public static final String USERDEFINED = "User Defined";
    public static final String INTEGER = "Integer";
    public static final String BOOLEAN = "Boolean";
    public static final String IA5STRING = "IA5 String";

    /**
     * Stays null until it is set, and encode throws 11020001 while it is null; the byte-array
     * constructor sets it before it parses the value.
     */
    private String encodeType = null;
    /**
     * Text form whose syntax depends on encodeType: true or false, a decimal integer, the string
     * itself, or Base64 of the raw bytes for User Defined.
     */
    private String extensionValue = null;
    private String OID = null;
    private boolean critical = false;


    /**
     * 设置自定义扩展项编码类型
     *
     * @param encodeType 自定义扩展项编码类型
     * @throws PkiException 当自定义扩展项编码类型为空或null时
     */
    public void setEncodeType(String encodeType) throws PkiException {
        if (encodeType == null || encodeType.equals("")) {
            throw new PkiException("11020025", "构造自定义扩展域失败,编码类型不能为空");
        }

        this.encodeType = encodeType;
    }

    /**
     * 获取自定义扩展项编码类型
     *
     * @return 返回自定义扩展项编码类型
     */
    public String getEncodeType() {
        return encodeType;
    }

    /**
     * 设置自定义扩展项OID
     *
     * @param OID 自定义扩展项OID
     * @throws PkiException 当自定义扩展项OID为空或null时
     */
    public void setOID(String OID) throws PkiException {
        if (OID == null || OID.equals("")) {
            throw new PkiException("11020014", "构造自定义扩展域失败，扩展域OID不能为空");
        }

        this.OID = OID;
    }

    /**
     * 获取自定义扩展项OID
     *
     * @return 返回自定义扩展项OID
     */
    @Override
    public String getOID() {
        return OID;
    }


    /**
     * 设置扩展项是否为关键型
     *
     * @param critical true表示为关键型扩展项 false表示为非关键型
     */
    @Override
    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * 获取自定义扩展项是否为关键型
     *
     * @return 返回true表示为关键型扩展项 false表示为非关键型
     */
    @Override
    public boolean getCritical() {
        return critical;
    }

    /**
     * 设置自定义扩展域值
     *
     * @param value 自定义扩展域值
     * @throws PkiException 当自定义扩展域值为空或null时
     */
    public void setExtensionValue(String value) throws PkiException {
        if (value == null || value.equals("")) {
            throw new PkiException("11020026", "构造自定义扩展域失败,扩展域值不能为空");
        }

        extensionValue = value;
    }

    /**
     * 获取自定义扩展项域值
     *
     * @return 返回自定义扩展项域值
     */
    public String getExtensionValue() {
        return extensionValue;
    }

    /**
     * 构造自定义扩展项
     */
    public SelfDefExtension() {
        critical = false;
    }

    /**
     * Reads the first byte of extValue as the ASN.1 tag and parses the whole array as one DER
     * object of that type, keeping its value as text. For example, 02 01 05 has the INTEGER tag
     * 0x02, so encodeType becomes Integer and extensionValue becomes "5", which encode turns back
     * into 02 01 05. Tags other than the five listed fall to User Defined. A null or empty array,
     * or any parse or cast error, ends as PkiException 11020027 through the catch below.
     */
    public SelfDefExtension(String oid, byte[] extValue) throws PkiException {
        critical = false;
        OID = oid;
        ASN1Primitive derObj = null;

        try {

            switch (extValue[0]) {
                case BERTags.BOOLEAN:
                    encodeType = BOOLEAN;
                    derObj = byteToDERObject(extValue);
                    if (((ASN1Boolean) derObj).isTrue()) {
                        extensionValue = "true";
                    } else {
                        extensionValue = "false";
                    }

                    break;

                case BERTags.INTEGER:
                    encodeType = INTEGER;
                    derObj = byteToDERObject(extValue);
                    // getValue gives a BigInteger, so the decimal text is exact at any size and a
                    // negative number keeps its sign.
                    extensionValue = ((ASN1Integer) derObj).getValue().toString();
                    break;

                case BERTags.UTF8_STRING:
                    encodeType = UTF8STRING;
                    derObj = byteToDERObject(extValue);
                    extensionValue = ((DERUTF8String) derObj).getString();
                    break;

                case BERTags.PRINTABLE_STRING:
                    encodeType = PRINTABLESTRING;
                    derObj = byteToDERObject(extValue);
                    extensionValue = ((DERPrintableString) derObj).getString();
                    break;

                case BERTags.IA5_STRING:
                    encodeType = IA5STRING;
                    derObj = byteToDERObject(extValue);
                    extensionValue = ((DERIA5String) derObj).getString();
                    break;
                default:
                    encodeType = USERDEFINED;
                    // The Base64 text, the form encode reads, covers the whole input including
                    // its tag and length. For example, 04 01 FF becomes "BAH/".
                    extensionValue = Base64.toBase64String(extValue);
                    break;

            }

        } catch (Exception e) {
            throw new PkiException("11020027", "构造自定义扩展域失败", e);
        }

    }

    /**
     * 将自定义扩展项进行编码
     *
     * @return 返回将自定义扩展项进行编码的字节数组
     * @throws PkiException 当编码发生异常时
     */
    @Override
    public byte[] encode() throws PkiException {
        if (encodeType == null) {
            throw new PkiException("11020001", "自定义扩展域编码类型为空");
        }

        byte[] value = null;
        try {

            // Each typed branch wraps the built object in a DEROctetString, which DER-encodes it,
            // and returns those octets; the result is the DER encoding of the value itself, not an
            // OCTET STRING around it.
            if (encodeType.equals(BOOLEAN)) {
                // Boolean.valueOf is true only for "true" in any letter case; any other text, or
                // null, encodes as FALSE.
                ASN1Boolean derBoolean = new ASN1Boolean(Boolean.valueOf(extensionValue));
                DEROctetString octetValue = new DEROctetString(derBoolean.toASN1Primitive());
                value = octetValue.getOctets();

            } else if (encodeType.equals(IA5STRING)) {
                DERIA5String ia5String = new DERIA5String(extensionValue);
                DEROctetString octetValue = new DEROctetString(ia5String.toASN1Primitive());

                value = octetValue.getOctets();

            } else if (encodeType.equals(INTEGER)) {
                // extensionValue must be decimal text; text that BigInteger cannot parse throws
                // NumberFormatException, which the IOException handler below does not catch.
                ASN1Integer derInteger = new ASN1Integer(new BigInteger(extensionValue));
                DEROctetString octetValue = new DEROctetString(derInteger.toASN1Primitive());

                value = octetValue.getOctets();

            } else if (encodeType.equals(PRINTABLESTRING)) {
                DERPrintableString derPrintString = new DERPrintableString(extensionValue);
                DEROctetString octetValue = new DEROctetString(derPrintString.toASN1Primitive());

                value = octetValue.getOctets();

            } else if (encodeType.equals(USERDEFINED)) {
                // Decodes the Base64 text and returns those bytes as they are, since getOctets
                // gives back the bytes the octet string was built from.
                DEROctetString octetValue = new DEROctetString(Base64.decode(extensionValue));
                value = octetValue.getOctets();

            } else if (encodeType.equals(UTF8STRING)) {
                DERUTF8String derUTF8String = new DERUTF8String(extensionValue);
                DEROctetString octetValue = new DEROctetString(derUTF8String.toASN1Primitive());

                value = octetValue.getOctets();
            } else {
                throw new PkiException("11020002", "自定义扩展域编码类型不支持");
            }

        } catch (IOException e) {
            throw new PkiException("11020027", "构造自定义扩展域失败");
        }

        return value;

    }

    /**
     * message字节数组转换成DERObject
     *
     * @param message byte数组
     * @return 转换后的ASN1Primitive
     */
    private ASN1Primitive byteToDERObject(byte[] message) throws Exception {
        // Parses only the first ASN.1 object in message and leaves any trailing bytes unread; the
        // constructor reads extValue[0] first, so it never passes null here.
        if (message == null) {
            return null;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(message);
        ASN1InputStream derIns = new ASN1InputStream(bis);
        return derIns.readObject();
    }

}
