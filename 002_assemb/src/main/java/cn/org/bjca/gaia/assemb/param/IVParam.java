/*
 * Holds an IV, generated with SecureRandom when none is supplied: 16 bytes by default, or len
 * bytes on request.
 */
package cn.org.bjca.gaia.assemb.param;

import cn.org.bjca.gaia.assemb.util.ByteArrayUtil;

import java.security.SecureRandom;

public class IVParam {
    private byte[] iv;

    public IVParam() {
        this.iv = new byte[16];
        SecureRandom sRandom = new SecureRandom();
        sRandom.nextBytes(iv);
    }

    public IVParam(byte[] iv) {
        // A null or empty array is replaced by 16 fresh random bytes; any other array is kept by
        // reference, not copied.
        if (ByteArrayUtil.isEmpty(iv)) {
            this.iv = new byte[16];
            SecureRandom sRandom = new SecureRandom();
            sRandom.nextBytes(this.iv);
        } else {
            this.iv = iv;
        }
    }

    /**
     * A negative len throws NegativeArraySizeException, and zero gives an empty IV.
     */
    public IVParam(int len) {
        this.iv = new byte[len];
        SecureRandom sRandom = new SecureRandom();
        sRandom.nextBytes(iv);
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
