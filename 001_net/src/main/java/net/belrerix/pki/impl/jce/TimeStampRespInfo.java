/*
 * Pairs a byte-array token with a Date in one package-private holder with no behaviour.
 */
package net.belrerix.pki.impl.jce;

import java.util.Date;

class TimeStampRespInfo{

/**
 * Both fields are set and read directly, with no checks on null or content.
 */
byte[] token;
Date time;

}
