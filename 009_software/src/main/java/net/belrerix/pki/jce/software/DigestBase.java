/*
 * Adapts a library Hash object to the JCE MessageDigestSpi contract, and each nested class
 * supplies the Hash for one digest algorithm. Updates go straight to the Hash, while engineDigest
 * finishes it and then resets it, so the same object serves the next message. Cloning duplicates
 * the Hash state into a new instance.
 */
package net.belrerix.pki.jce.software;

import java.security.MessageDigestSpi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;

/**
 * 摘要算法基类<br>
 */
class DigestBase extends MessageDigestSpi implements Cloneable {
    /*-------------------------------------------------------------------------*/
    private Hash hashObj;

    /*-------------------------------------------------------------------------*/
    protected DigestBase(Hash hashObj) {
        this.hashObj = hashObj;
    }

    /*-------------------------------------------------------------------------*/
    @Override
    protected final void engineUpdate(byte input) {
        // A single byte is wrapped in a one-element array so that all input goes through the array
        // update.
        byte[] tmp = new byte[1];
        tmp[0] = input;
        engineUpdate(tmp, 0, 1);
    }

    @Override
    protected final void engineUpdate(byte[] input, int offset, int len) {
        hashObj.update(input, offset, len);
    }
    /*-------------------------------------------------------------------------*/

    @Override
    protected final byte[] engineDigest() {
        byte[] ret = hashObj.doFinal();
        //内部对象可以继续使用
        hashObj.reset();
        return ret;
    }
    /*-------------------------------------------------------------------------*/

    @Override
    protected final void engineReset() {
        hashObj.reset();
    }

    @Override
    public final DigestBase clone() throws CloneNotSupportedException {
        //复制hash对象
        Hash obj = hashObj.dup();
        // The copy comes from hashObj.dup(), so the clone continues from the current partial state
        // on its own; its runtime class is DigestBase, not the nested subclass.
        return new DigestBase(obj);
    }
    /*-------------------------------------------------------------------------*/

    /**
     * SHA1 digest算法实现 内部类,用于实现算法实现类
     */
    final public static class SHA1 extends DigestBase {
        public SHA1() throws PkiException {
            // Each constructor builds a fresh Hash, and a PkiException from it propagates to the
            // caller.
            super(new net.belrerix.pki.algorithm.SHA1());
        }
    }

    /**
     * SHA224 digest算法实现 内部类,用于实现算法实现类
     */
    final public static class SHA224 extends DigestBase {
        public SHA224() throws PkiException {
            super(new net.belrerix.pki.algorithm.SHA224());
        }
    }

    /**
     * SHA256 digest算法实现 内部类,用于实现算法实现类
     */
    final public static class SHA256 extends DigestBase {
        public SHA256() throws PkiException {
            super(new net.belrerix.pki.algorithm.SHA256());
        }
    }

    /**
     * SHA384 digest算法实现  内部类,用于实现算法实现类
     */
    final public static class SHA384 extends DigestBase {
        public SHA384() throws PkiException {
            super(new net.belrerix.pki.algorithm.SHA384());
        }
    }

    /**
     * SHA512 digest算法实现 内部类,用于实现算法实现类
     */
    final public static class SHA512 extends DigestBase {
        public SHA512() throws PkiException {
            super(new net.belrerix.pki.algorithm.SHA512());
        }
    }
    /*-------------------------------------------------------------------------*/

    /**
     * SM3 digest算法实现  内部类,用于实现算法实现类
     */
    final public static class SM3 extends DigestBase {
        public SM3() throws PkiException {
            super(new net.belrerix.pki.algorithm.SM3());
        }
    }
}
