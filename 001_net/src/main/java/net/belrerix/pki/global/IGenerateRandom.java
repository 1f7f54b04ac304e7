/*
 * Single-method source of a byte array whose length is given by len.
 */
package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

public interface IGenerateRandom {
    public byte[] generateRandom(int len) throws PkiException;
}
