/*
 * Adapts a token reached through an OtgCosToken to the GeneralDevice interface, with every device
 * call made through the SPI_DEVICE_HANDLE that update() creates. While that handle is still null,
 * many methods return null, an empty list or an unknown value instead of calling the device. Key
 * pairs are found by walking the device's keypair indexes and comparing labels. getKeyPairNames()
 * rebuilds a cache mapping each label to the PEM text of its certificates, and the lookup methods
 * fill that cache on first use when it is empty. Signing locates the key pair holding a
 * certificate, builds the block to sign, may prompt for the user password and then calls the
 * device; decryption finds the key pair by label the same way.
 */
package net.belrerix.pki.ft3000gm.otg;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.IEnvelopedDataDecryptKey;
import net.belrerix.pki.IPrivateKeyDecrypt;
import net.belrerix.pki.ISignHash;
import net.belrerix.pki.IVerifyPwd;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;
import net.belrerix.pki.UnsupportedException;

/**
 * Device adapter whose lookups rely on keypairNames. That cache is only rebuilt when
 * getKeyPairNames() is called directly or when it is empty, so key pairs added to the token later
 * are not seen until a rebuild.
 */
public class Ft3000gmOtgDevice extends GeneralDevice {
    /**
     * Null until update() runs. Once update() has run it stays non-null even when GetDeviceInfo
     * failed, so later calls go to that handle.
     */
    private SPI_DEVICE_HANDLE spi_device_handle;
    /**
     * Cache keyed by keypair label, each value holding the PEM strings of that key pair's
     * certificates. It is a HashMap, so the order of names returned from it and the order in which
     * the lookup loops test entries are unspecified.
     */
    private HashMap<String, List<String>> keypairNames = new HashMap<String, List<String>>();
    private OtgCosToken otgCosToken;
    private String  typeName  = null;
    private IVerifyPwd iVerifyPwd = null;

    /**
     * Only stores the token; no device access happens until update() is called.
     */
    public Ft3000gmOtgDevice(OtgCosToken otgCosToken) {
        this.otgCosToken = otgCosToken;
    }

    /**
     * Replaces any earlier handle with a fresh one built on the same token and reports success
     * only when GetDeviceInfo returns exactly 1; any other code gives false.
     */
    public boolean update() {
        this.spi_device_handle = new SPI_DEVICE_HANDLE(otgCosToken);
        int rv = spi_device_handle.GetDeviceInfo();
        if (rv != 1) {
            return false;
        }
        return true;
    }

    @Override
    public String getId() throws PkiException {
        if(spi_device_handle == null) {
            return null;
        }

        return spi_device_handle.DeviceGetSerialNumber();
    }

    @Override
    public String getTypeName() throws PkiException {
        return "FT3000GMOTG";
    }

    @Override
    public void setTypeName(String typeName) throws PkiException {
        this.typeName = typeName;
    }

    @Override
    public boolean verifyPwd(int pwdType, String pwd) throws PkiException {
        // The password goes to the device as the bytes of String.getBytes() in the platform
        // default charset.
        if((spi_device_handle != null) && pwd != null && pwd.length() != 0) {
            int rv = spi_device_handle.DeviceVerifyPwd(pwdType, pwd.getBytes());
            if(rv == 1) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getPwdRetryNumber(int pwdType) throws PkiException {
        if(spi_device_handle == null) {
            throw new PkiException("not device.");
        }

        return spi_device_handle.DeviceGetPwdRetryNum(pwdType);
    }

    @Override
    public boolean changePwd(int pwdType, String oldPwd, String newPwd) throws PkiException {
        if((spi_device_handle == null) || (oldPwd == null) || (oldPwd.length() == 0) || (newPwd == null) || (newPwd.length() == 0)) {
            throw new PkiException("Invalid argments");
        }

        int rv = spi_device_handle.DeviceChangePwd(pwdType, oldPwd.getBytes(), newPwd.getBytes());
        if(rv != 1) {
            String tip = "Faild to change password";
            throw new PkiException(tip);
        }

        return true;
    }

    @Override
    public boolean unlockPwd(int type, String soPwd, String newPwd) throws PkiException {
        // only the user PIN can be unlocked
        if(type != 1) {
            throw new UnsupportedException("unsupport unlock pwd");
        }

        Integer rv_int = new Integer(0);
        int rv =  spi_device_handle.DeviceUnlockPwd(type, soPwd.getBytes(), newPwd.getBytes());
        if(rv == 1) {
            return true;
        }

        return false;

    }

    @Override
    public List<String> getKeyPairNames() throws PkiException {
        keypairNames.clear();
        if(spi_device_handle == null) {
            return new ArrayList<String>();
        }

        int count = spi_device_handle.DeviceGetKeypairCount();

        for(int s = 0; s < count; s++) {
            // Indexes whose handle or label is missing are skipped rather than ending the walk.
            SPI_KEYPAIR_HANDLE spi_keypair_handle = spi_device_handle.DeviceGetKeypair(s);
            if(spi_keypair_handle == null)
                continue;

            byte[] labelBytes = spi_device_handle.DeviceGetKeypairLabel(spi_keypair_handle);
            if(labelBytes == null || labelBytes.length == 0)
                continue;

            // A key pair with zero certificates is still cached, with an empty list, as long as
            // its label is non-empty.
            int certCount = spi_device_handle.DeviceGetCertificateCount(spi_keypair_handle);
            List<String> certlist = new ArrayList<String>();
            for(int n = 0; n < certCount; n++) {
                int[] error = new int[1];
                // The error slot is filled by the device call but not examined; only a null or
                // empty result causes the certificate to be skipped.
                byte[] certCode = spi_device_handle.DeviceGetCertificate(spi_keypair_handle, n, error);
                if(certCode == null || certCode.length == 0)
                    continue;

                // A certificate that cannot be parsed or encoded is logged and left out, so the
                // list may be shorter than certCount.
                try {
                    Certificate hCert = new Certificate(certCode);
                    if(hCert != null) {
                    	String code = hCert.pemEncode();
                    	if(code != null && code.length() > 0)
                    		certlist.add(code);
                    	
                        // The native Certificate is released once its PEM text has been copied
                        // into the list.
                        hCert.free();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

            }

            try {
                // Two key pairs with the same label share one cache entry, and the later one's
                // list replaces the earlier one's.
                String name = new String(labelBytes, "utf-8");
                if(name != null && name.length() > 0)
                    keypairNames.put(name, certlist);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Returns a copy of the label set, so callers can change the list without affecting the
        // cache.
        return new ArrayList<String>(keypairNames.keySet());
    }

    @Override
    public String getKeyPairName(Certificate certificate) throws PkiException {
        if(certificate == null) {
            return null;
        }
        if (this.spi_device_handle == null) {
            return null;
        }
        // Fills the cache on first use; if the device has no usable key pairs it stays empty and
        // null is returned.
        if (this.keypairNames.size() == 0) {
            getKeyPairNames();
        }

        if (this.keypairNames.size() <= 0) {
            return null;
        }

        String pemCode = certificate.pemEncode();
        Iterator iterator = this.keypairNames.entrySet().iterator();
        // Returns the label of the first entry whose list holds the PEM; since the map order is
        // unspecified, a certificate stored under two labels may give either.
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            List<String> certList = (List<String>)entry.getValue();
            if(certList.contains(pemCode)) {
                return (String)entry.getKey();
            }
        }



        return null;
    }

    @Override
    public int getKeyPairType(String keypairName) throws PkiException {
        if((keypairName == null) || (keypairName.length() == 0))
            return KEYPAIR_TYPE_UNKNOWN;

        if (this.spi_device_handle == null) {
            return KEYPAIR_TYPE_UNKNOWN;
        }
        if (this.keypairNames.size() == 0) {
            this.getKeyPairNames();
        }

        if (this.keypairNames.size() == 0) {
            return KEYPAIR_TYPE_UNKNOWN;
        }
        Iterator iter = this.keypairNames.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String keyValue = (String)entry.getKey();
            if (keyValue == null || keyValue.length() == 0)
                continue;


            if(keyValue.equals(keypairName)) {

                if (keyValue.lastIndexOf("#RSA_") != -1) {
                    return KEYPAIR_TYPE_RSA;
                } else if (keyValue.lastIndexOf("#SM2_") != -1) {
                    return KEYPAIR_TYPE_SM2;
                } else {
                    return KEYPAIR_TYPE_UNKNOWN;
                }
            }
        }



        return KEYPAIR_TYPE_UNKNOWN;

    }
    
    /**
     * Derives the type from the certificate's public key algorithm code. Code 4 is split further
     * by the curve code, and any unlisted code, or a PkiException while reading them, gives
     * KEYPAIR_TYPE_UNKNOWN.
     */
    private int getKeyPairType(Certificate certificate) {
    	try {
    		int algo = certificate.getPublicKeyAlgorithm();
    		if(algo == 1)
    			return KEYPAIR_TYPE_RSA;
    		else if(algo == 2)
    			return KEYPAIR_TYPE_DSA;
    		else if(algo == 3)
    			return KEYPAIR_TYPE_DH;
    		else if(algo == 4) {
    			int curve = certificate.getPublicKeyEccCurve();
    			if(curve == 1)
    				return KEYPAIR_TYPE_P192;
    			else if(curve == 2)
    				return KEYPAIR_TYPE_P224;
    			else if(curve == 3)
    				return KEYPAIR_TYPE_P256;
    			else if(curve == 4)
    				return KEYPAIR_TYPE_P384;
    			else if(curve == 5)
    				return KEYPAIR_TYPE_P521;
    			else if(curve == 7)
    				return KEYPAIR_TYPE_SM2;
    			else if(curve == 6)
    				return KEYPAIR_TYPE_WAPI;
    			else
    				return KEYPAIR_TYPE_UNKNOWN;
    				
    		} else
    			return KEYPAIR_TYPE_UNKNOWN;
    	} catch(PkiException ex) {
    		ex.printStackTrace();
    		return KEYPAIR_TYPE_UNKNOWN;
    	}
    }

    @Override
    public int getKeyPairBits(String keypairName) throws PkiException {
        if((keypairName == null) || (keypairName.length() == 0))
            return 0;

        if (this.spi_device_handle == null) {
            return -1;
        }
        if (this.keypairNames.size() == 0) {
            this.getKeyPairNames();
        }
        if (this.keypairNames.size() == 0) {
            return -1;
        }

        Iterator iter = this.keypairNames.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String keyValue = (String)entry.getKey();
            if (keyValue == null || keyValue.length() == 0)
                continue;

            if(keyValue.equals(keypairName)) {

                if (keyValue.lastIndexOf("#RSA_1024") != -1) {
                    return 1024;
                } else if (keyValue.lastIndexOf("#RSA_2048") != -1) {
                    return 2048;
                } else if(keyValue.lastIndexOf("#SM2_256") != -1) {
                    return 256;	
                }
                
            }
        }

        throw new NonExistentException("not find keypair.");
    }

    @Override
    public List<Certificate> getCerts(String keypairname) throws PkiException {
        List<Certificate> certificateList = new ArrayList<Certificate>();
        if(spi_device_handle == null) {
            return certificateList;
        }

        if (this.keypairNames.size() == 0) {
            getKeyPairNames();
        }
        if (this.keypairNames.size() == 0) {
            return certificateList;
        }

        Iterator iterator = keypairNames.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String keyvalue = (String)entry.getKey();
            if(keyvalue == null || keyvalue.length() == 0) {
                continue;
            }

            if(keyvalue.equalsIgnoreCase(keypairname)) {
                List<String> certlist = (List<String>)entry.getValue();
                for(int s = 0; s < certlist.size(); s++) {
                    String pemCode = certlist.get(s);
                    if(pemCode != null && pemCode.length() > 0) {
                        try {
                            Certificate hcert = new Certificate(pemCode);
                            if(hcert != null)
                                certificateList.add(hcert);
                        } catch(Exception e) {

                        }
                    }
                }

            }

        }

        return certificateList;
    }

    @Override
    public ISignHash getSignHashObject() throws PkiException {
        return new FT3000GMSignHash(this);
    }

    // Prepends the DER DigestInfo header of the given hash algorithm to the hash value
    private final byte[] encodedigestinfo(int signalgo, byte[] hash) {
        if(signalgo == 1) {
            if(hash.length != 16)
                return null;
            byte[] md5Ecnode = new byte[34];
            md5Ecnode[0] = 0x30;
            md5Ecnode[1] = 0x20;
            md5Ecnode[2] = 0x30;
            md5Ecnode[3] = 0x0C;
            md5Ecnode[4] = 0x06;
            md5Ecnode[5] = 0x08;
            md5Ecnode[6] = 0x2A;
            md5Ecnode[7] = (byte)0x86;
            md5Ecnode[8] = 0x48;
            md5Ecnode[9] = (byte)0x86;
            md5Ecnode[10] = (byte)0xF7;
            md5Ecnode[11] = 0x0D;
            md5Ecnode[12] = 0x02;
            md5Ecnode[13] = 0x05;
            md5Ecnode[14] = 0x05;
            md5Ecnode[15] = 0x00;
            md5Ecnode[16] = 0x04;
            md5Ecnode[17] = 0x10;
            System.arraycopy(hash, 0, md5Ecnode, 18, hash.length);
            return md5Ecnode;
        } else if(signalgo == 2) {
            if(hash.length != 20)
                return null;
            byte[] sha1Encode = new byte[35];
            sha1Encode[0] = 0x30;
            sha1Encode[1] = 0x21;
            sha1Encode[2] = 0x30;
            sha1Encode[3] = 0x09;
            sha1Encode[4] = 0x06;
            sha1Encode[5] = 0x05;
            sha1Encode[6] = 0x2B;
            sha1Encode[7] = 0x0E;
            sha1Encode[8] = 0x03;
            sha1Encode[9] = 0x02;
            sha1Encode[10] = 0x1A;
            sha1Encode[11] = 0x05;
            sha1Encode[12] = 0x00;
            sha1Encode[13] = 0x04;
            sha1Encode[14] = 0x14;
            System.arraycopy(hash, 0, sha1Encode, 15, hash.length);
            return sha1Encode;
        } else if(signalgo == 4) {
            if(hash.length != 32)
                return null;
            byte[] sha256Encode = new byte[51];
            sha256Encode[0] = 0x30;
            sha256Encode[1] = 0x31;
            sha256Encode[2] = 0x30;
            sha256Encode[3] = 0x0D;
            sha256Encode[4] = 0x06;
            sha256Encode[5] = 0x09;
            sha256Encode[6] = 0x60;
            sha256Encode[7] = (byte)0x86;
            sha256Encode[8] = 0x48;
            sha256Encode[9] = 0x01;
            sha256Encode[10] = 0x65;
            sha256Encode[11] = 0x03;
            sha256Encode[12] = 0x04;
            sha256Encode[13] = 0x02;
            sha256Encode[14] = 0x01;
            sha256Encode[15] = 0x05;
            sha256Encode[16] = 0x00;
            sha256Encode[17] = 0x04;
            sha256Encode[18] = 0x20;
            System.arraycopy(hash, 0, sha256Encode, 19, hash.length);
            return sha256Encode;
        } else if(signalgo == 6) {
            if(hash.length != 64)
                return null;
            byte[] sha512Encode = new byte[83];
            sha512Encode[0] = 0x30;
            sha512Encode[1] = 0x51;
            sha512Encode[2] = 0x30;
            sha512Encode[3] = 0x0D;
            sha512Encode[4] = 0x06;
            sha512Encode[5] = 0x09;
            sha512Encode[6] = 0x60;
            sha512Encode[7] = (byte)0x86;
            sha512Encode[8] = 0x48;
            sha512Encode[9] = 0x01;
            sha512Encode[10] = 0x65;
            sha512Encode[11] = 0x03;
            sha512Encode[12] = 0x04;
            sha512Encode[13] = 0x02;
            sha512Encode[14] = 0x03;
            sha512Encode[15] = 0x05;
            sha512Encode[16] = 0x00;
            sha512Encode[17] = 0x04;
            sha512Encode[18] = 0x40;
            System.arraycopy(hash, 0, sha512Encode, 19, hash.length);
            return sha512Encode;
        } else if(signalgo == 3) {
            if(hash.length != 28)
                return null;
            byte[] sha224Encode = new byte[47];
            sha224Encode[0] = 0x30;
            sha224Encode[1] = 0x2D;
            sha224Encode[2] = 0x30;
            sha224Encode[3] = 0x0D;
            sha224Encode[4] = 0x06;
            sha224Encode[5] = 0x09;
            sha224Encode[6] = 0x60;
            sha224Encode[7] = (byte)0x86;
            sha224Encode[8] = 0x48;
            sha224Encode[9] = 0x01;
            sha224Encode[10] = 0x65;
            sha224Encode[11] = 0x03;
            sha224Encode[12] = 0x04;
            sha224Encode[13] = 0x02;
            sha224Encode[14] = 0x04;
            sha224Encode[15] = 0x05;
            sha224Encode[16] = 0x00;
            sha224Encode[17] = 0x04;
            sha224Encode[18] = 0x1C;
            System.arraycopy(hash, 0, sha224Encode, 19, hash.length);
            return sha224Encode;
        } else if(signalgo == 5) {
            if(hash.length != 48)
                return null;
            byte[] sha384Encode = new byte[67];
            sha384Encode[0] = 0x30;
            sha384Encode[1] = 0x41;
            sha384Encode[2] = 0x30;
            sha384Encode[3] = 0x0D;
            sha384Encode[4] = 0x06;
            sha384Encode[5] = 0x09;
            sha384Encode[6] = 0x60;
            sha384Encode[7] = (byte)0x86;
            sha384Encode[8] = 0x48;
            sha384Encode[9] = 0x01;
            sha384Encode[10] = 0x65;
            sha384Encode[11] = 0x03;
            sha384Encode[12] = 0x04;
            sha384Encode[13] = 0x02;
            sha384Encode[14] = 0x02;
            sha384Encode[15] = 0x05;
            sha384Encode[16] = 0x00;
            sha384Encode[17] = 0x04;
            sha384Encode[18] = 0x30;
            System.arraycopy(hash, 0, sha384Encode, 19, hash.length);
            return sha384Encode;
        } else if(signalgo == 31) {
            if(hash.length != 32)
                return null;
            byte[] sm3Encode = new byte[50];
            sm3Encode[0] = 0x30;
            sm3Encode[1] = 0x30;
            sm3Encode[2] = 0x30;
            sm3Encode[3] = 0x0C;
            sm3Encode[4] = 0x06;
            sm3Encode[5] = 0x08;
            sm3Encode[6] = 0x2A;
            sm3Encode[7] = (byte)0x81;
            sm3Encode[8] = 0x1C;
            sm3Encode[9] = (byte)0xCF;
            sm3Encode[10] = 0x55;
            sm3Encode[11] = 0x01;
            sm3Encode[12] = (byte)0x83;
            sm3Encode[13] = 0x11;
            sm3Encode[14] = 0x05;
            sm3Encode[15] = 0x00;
            sm3Encode[16] = 0x04;
            sm3Encode[17] = 0x20;
            System.arraycopy(hash, 0, sm3Encode, 18, hash.length);
            return sm3Encode;
        } else if(signalgo == 36) {
            if(hash.length != 28)
                return null;
            byte[] sha3_224Encode = new byte[47];
            sha3_224Encode[0] = 0x30;
            sha3_224Encode[1] = 0x2D;
            sha3_224Encode[2] = 0x30;
            sha3_224Encode[3] = 0x0D;
            sha3_224Encode[4] = 0x06;
            sha3_224Encode[5] = 0x09;
            sha3_224Encode[6] = 0x60;
            sha3_224Encode[7] = (byte)0x86;
            sha3_224Encode[8] = 0x48;
            sha3_224Encode[9] = 0x01;
            sha3_224Encode[10] = 0x65;
            sha3_224Encode[11] = 0x03;
            sha3_224Encode[12] = 0x04;
            sha3_224Encode[13] = 0x02;
            sha3_224Encode[14] = 0x07;
            sha3_224Encode[15] = 0x05;
            sha3_224Encode[16] = 0x00;
            sha3_224Encode[17] = 0x04;
            sha3_224Encode[18] = 0x1C;
            System.arraycopy(hash, 0, sha3_224Encode, 19, hash.length);
            return sha3_224Encode;
        } else if(signalgo == 37) {
            if(hash.length != 32)
                return null;
            byte[] sha3_256Encode = new byte[51];
            sha3_256Encode[0] = 0x30;
            sha3_256Encode[1] = 0x31;
            sha3_256Encode[2] = 0x30;
            sha3_256Encode[3] = 0x0D;
            sha3_256Encode[4] = 0x06;
            sha3_256Encode[5] = 0x09;
            sha3_256Encode[6] = 0x60;
            sha3_256Encode[7] = (byte)0x86;
            sha3_256Encode[8] = 0x48;
            sha3_256Encode[9] = 0x01;
            sha3_256Encode[10] = 0x65;
            sha3_256Encode[11] = 0x03;
            sha3_256Encode[12] = 0x04;
            sha3_256Encode[13] = 0x02;
            sha3_256Encode[14] = 0x08;
            sha3_256Encode[15] = 0x05;
            sha3_256Encode[16] = 0x00;
            sha3_256Encode[17] = 0x04;
            sha3_256Encode[18] = 0x20;
            System.arraycopy(hash, 0, sha3_256Encode, 19, hash.length);
            return sha3_256Encode;
        } else if(signalgo == 38) {
            if(hash.length != 48)
                return null;
            byte[] sha3_384 = new byte[67];
            sha3_384[0] = 0x30;
            sha3_384[1] = 0x41;
            sha3_384[2] = 0x30;
            sha3_384[3] = 0x0D;
            sha3_384[4] = 0x06;
            sha3_384[5] = 0x09;
            sha3_384[6] = 0x60;
            sha3_384[7] = (byte)0x86;
            sha3_384[8] = 0x48;
            sha3_384[9] = 0x01;
            sha3_384[10] = 0x65;
            sha3_384[11] = 0x03;
            sha3_384[12] = 0x04;
            sha3_384[13] = 0x02;
            sha3_384[14] = 0x09;
            sha3_384[15] = 0x05;
            sha3_384[16] = 0x00;
            sha3_384[17] = 0x04;
            sha3_384[18] = 0x30;
            System.arraycopy(hash, 0, sha3_384, 19, hash.length);
            return sha3_384;
        } else if(signalgo == 39) {
            if(hash.length != 64)
                return null;
            byte[] sha3_512 = new byte[83];
            sha3_512[0] = 0x30;
            sha3_512[1] = 0x51;
            sha3_512[2] = 0x30;
            sha3_512[3] = 0x0D;
            sha3_512[4] = 0x06;
            sha3_512[5] = 0x09;
            sha3_512[6] = 0x60;
            sha3_512[7] = (byte)0x86;
            sha3_512[8] = 0x48;
            sha3_512[9] = 0x01;
            sha3_512[10] = 0x65;
            sha3_512[11] = 0x03;
            sha3_512[12] = 0x04;
            sha3_512[13] = 0x02;
            sha3_512[14] = 0x0A;
            sha3_512[15] = 0x05;
            sha3_512[16] = 0x00;
            sha3_512[17] = 0x04;
            sha3_512[18] = 0x40;
            System.arraycopy(hash, 0, sha3_512, 19, hash.length);
            return sha3_512;
        } else if(signalgo == 34) {
            if(hash.length != 28)
                return null;
            byte[] sha512_244Encode = new byte[47];
            sha512_244Encode[0] = 0x30;
            sha512_244Encode[1] = 0x2D;
            sha512_244Encode[2] = 0x30;
            sha512_244Encode[3] = 0x0D;
            sha512_244Encode[4] = 0x06;
            sha512_244Encode[5] = 0x09;
            sha512_244Encode[6] = 0x60;
            sha512_244Encode[7] = (byte)0x86;
            sha512_244Encode[8] = 0x48;
            sha512_244Encode[9] = 0x01;
            sha512_244Encode[10] = 0x65;
            sha512_244Encode[11] = 0x03;
            sha512_244Encode[12] = 0x04;
            sha512_244Encode[13] = 0x02;
            sha512_244Encode[14] = 0x05;
            sha512_244Encode[15] = 0x05;
            sha512_244Encode[16] = 0x00;
            sha512_244Encode[17] = 0x04;
            sha512_244Encode[18] = 0x1C;
            System.arraycopy(hash, 0, sha512_244Encode, 19, hash.length);
            return sha512_244Encode;
        } else if(signalgo == 35) {
            if(hash.length != 32)
                return null;
            byte[] sha512_256Encode = new byte[51];
            sha512_256Encode[0] = 0x30;
            sha512_256Encode[1] = 0x31;
            sha512_256Encode[2] = 0x30;
            sha512_256Encode[3] = 0x0D;
            sha512_256Encode[4] = 0x06;
            sha512_256Encode[5] = 0x09;
            sha512_256Encode[6] = 0x60;
            sha512_256Encode[7] = (byte)0x86;
            sha512_256Encode[8] = 0x48;
            sha512_256Encode[9] = 0x01;
            sha512_256Encode[10] = 0x65;
            sha512_256Encode[11] = 0x03;
            sha512_256Encode[12] = 0x04;
            sha512_256Encode[13] = 0x02;
            sha512_256Encode[14] = 0x06;
            sha512_256Encode[15] = 0x05;
            sha512_256Encode[16] = 0x00;
            sha512_256Encode[17] = 0x04;
            sha512_256Encode[18] = 0x20;
            System.arraycopy(hash, 0, sha512_256Encode, 19, hash.length);
            return sha512_256Encode;
        } else return null;
    }

    /**
     * Pads digestinfo to len bytes as 00 01, then a run of FF, then 00, then digestinfo, and
     * returns null when digestinfo plus 11 bytes of overhead exceeds len. For example, 51 bytes
     * into len 256 gives bytes 2 to 203 set to FF, byte 204 set to 00 and digestinfo at 205 to
     * 255.
     */
    private final byte[]  encodepkcs1_1_5_sign(byte[] digestinfo, int len) {
        byte[] encode = new byte[len];
        if(digestinfo.length + 11 > len)
            return  null;
        Arrays.fill(encode, (byte)0xFF);
        encode[0] = 0x00;
        encode[1] = 0x01;
        encode[len - digestinfo.length - 1] = 0x00;
        System.arraycopy(digestinfo, 0, encode, len - digestinfo.length, digestinfo.length);

        return encode;
    }



    @Override
    public byte[] sign(Certificate cert, int algo, Object param,
                          byte[] hashValue) throws PkiException {
        if(!cert.isInValidity()) {
            throw new PkiException("cert not in validity");
        }
        int signAlgo = 0;
        if(algo == 1 ||
                algo == 2 ||
                algo == 3 ||
                algo == 4 ||
                algo == 5 || 
                algo == 6) {
            // 768 and 4096 are passed to DeviceSign as the device algorithm and also select the
            // branch below.
            signAlgo = 768;
        } else if(algo == 25) {
            signAlgo = 4096;
        } else {
            throw new PkiException("algorithm is incorrect.");
        }


        // Goes through the PEM cache, so the certificate must be one that getKeyPairNames found on
        // the device.
        String KeypairName = getKeyPairName(cert);
        if(KeypairName == null || KeypairName.length() == 0)
            throw new NonExistentException("not find keypair.");

        int count = spi_device_handle.DeviceGetKeypairCount();
        if(count <= 0) {
            throw new NonExistentException("not find keypair.");
        }

        SPI_KEYPAIR_HANDLE hKeypair = null;
        // Walks the device keypairs, freeing each non-matching handle, and keeps the first whose
        // label equals the name. If none matches, hKeypair ends as null.
        for(int i = 0; i < count; i++) {
            hKeypair = spi_device_handle.DeviceGetKeypair(i);
            if(hKeypair == null)
                continue;

            byte[] label = spi_device_handle.DeviceGetKeypairLabel(hKeypair);
            if(label == null || label.length == 0) {
                continue;
            }

            if(KeypairName.equals(new String(label))) {
                break;
            } else {
                spi_device_handle.DeviceFreeKeypair(hKeypair);
                hKeypair = null;
            }
        }

        if(hKeypair == null) {
            throw new NonExistentException("not find keypair.");
        }

        if(signAlgo == 768) {
            // hashValue must have the length expected for algo; for example, algo 2 with a 32-byte
            // hash gives null and the exception below.
            byte[] digestinfo = encodedigestinfo(algo, hashValue);
            if(digestinfo == null) {
                throw new PkiException("hash algothrim mismatch with hash value.");
            }

            int bits = spi_device_handle.DeviceGetKeypairBits(hKeypair);
            // Only 1024- and 2048-bit keys are accepted, giving a padded block of 128 or 256
            // bytes.
            if(bits != 1024 && bits != 2048) {
                throw new NonExistentException("it's not rsa keypair.");
            }

            byte[] encode = encodepkcs1_1_5_sign(digestinfo, bits / 8);
            // The prompt runs only when a UI object was set with setVerifyPwdUIObject; without one
            // the device is asked to sign with no password check here.
            if(iVerifyPwd != null && !verifyUserPwd()) {
                throw new PkiException("verify password failed.");
            }

            return spi_device_handle.DeviceSign(hKeypair, signAlgo, null, encode);
        } else {
            // The raw-hash path requires a 256-bit key and passes hashValue unchanged, with no
            // length check.
            int bits = spi_device_handle.DeviceGetKeypairBits(hKeypair);
            if(bits != 256) {
                throw new NonExistentException("it's not sm2 keypair.");
            }
            if(iVerifyPwd != null && !verifyUserPwd()) {
                throw new PkiException("verify password failed.");
            }
            
            return spi_device_handle.DeviceSign(hKeypair, signAlgo, null, hashValue);

        }
    }

    @Override
    public Signature getSignatureObjectForSign(Certificate certificate,
                                               int algo, Object param) throws PkiException {
        ISignHash signHashObj = getSignHashObject();

        return new Signature(signHashObj, certificate, algo, param);
    }

    @Override
    public IEnvelopedDataDecryptKey getEnvelopedDataDecryptKeyObject()
            throws PkiException {
        return new FT3000GMEnvelopedDataDecryptKey(this);
    }

    /**
     * Asks the UI object to prompt with the text "Input password", ignoring its return value, then
     * reads the entered password and checks it as password type 1 on the device. An empty
     * password, a device code other than 1, or any exception gives false.
     */
    private boolean verifyUserPwd() {
        if(iVerifyPwd == null) {
            return false;
        }

        try {


            iVerifyPwd.verifyPwd(this, 1, "Input password");

            String pwd = iVerifyPwd.getPwd();
            if(pwd == null || pwd.length() == 0)
                return false;

            int rv = spi_device_handle.DeviceVerifyPwd(1, pwd.getBytes());
            if(rv != 1) {
                return false;
            }

            return true;
        } catch(Exception ex) {
            // Log.d is given the exception message; an exception with a null message would itself
            // throw here, outside the catch.
            Log.d("verifyUserPwd Error", ex.getMessage());
            return false;
        }

    }

    @Override
    public IPrivateKeyDecrypt getPrivateKeyDecryptObject(String keypairName)
            throws PkiException {
        return new FT3000GMPrivateKeyDecrypt(this, keypairName);
    }

    @Override
    public void setVerifyPwdUIObject(IVerifyPwd iVerifyPwd) throws PkiException {
        this.iVerifyPwd = iVerifyPwd;
    }

    @Override
    public byte[] privateKeyDecrypt(String keypairName, int algo, byte[] cipher)
            throws PkiException {
        // Stores the prompted password on the handle only when verifyPwd returns 1. Otherwise
        // decryption does not go ahead.
        if(iVerifyPwd != null) {
            // getPwd() is read before the prompt and passed as its third argument, then read again
            // afterwards to store on the handle.
            if(1 == iVerifyPwd.verifyPwd(this, 1, iVerifyPwd.getPwd())) {
                spi_device_handle.m_pwd = iVerifyPwd.getPwd();
            } else {
                throw new PkiException("verify password failed.");
            }
        }



        // Decrypts the whole cipher array from offset 0.
        return decrypt(keypairName, algo, null, cipher, 0, cipher.length);
    }

    @Override
    public byte[] decrypt(String keypairName, int algo, Object param,
                          byte[] cipher, int offset, int length) throws PkiException {
        if((keypairName == null) || (keypairName.length() == 0) || (cipher == null) || (cipher.length == 0))
            throw new PkiException("Invalid parameter.");

        int count = spi_device_handle.DeviceGetKeypairCount();
        SPI_KEYPAIR_HANDLE hKeypair = null;
        for(int i = 0; i < count; i++) {
            hKeypair = spi_device_handle.DeviceGetKeypair(i);
            if(hKeypair == null)
                continue;

            byte[] label = spi_device_handle.DeviceGetKeypairLabel(hKeypair);
            if(label == null || label.length == 0) {
                spi_device_handle.DeviceFreeKeypair(hKeypair);
                hKeypair = null;
                continue;
            }

            if(keypairName.equals(new String(label))) {
                break;
            } else {
                spi_device_handle.DeviceFreeKeypair(hKeypair);
                hKeypair = null;
            }
        }

        if(hKeypair == null) {
            throw new NonExistentException("not find keypair.");
        }

        byte[] data = new byte[length];
        System.arraycopy(cipher, offset, data, 0, length);
        return spi_device_handle.DevicePrivateKeyDecrypt(hKeypair, algo, param, data);
    }

    /**
     * Selects the key pair by recipient identifier rather than by name. Each cached certificate is
     * rebuilt from PEM and tested with match(ridType, ridEncode); the first match picks the key
     * pair, and non-matching certificates are freed. After decrypting through privateKeyDecrypt,
     * the matched certificate's PEM is appended to certBuffer.
     */
    public byte[] decrypt(int ridType, byte[] ridEncode, int algo, Object param, byte[] cipher, StringBuffer certBuffer) throws PkiException {

        // Only algorithm codes 16 and 64 are accepted; any other code throws before any lookup.
        if(algo != 16 && algo != 64)
            throw new PkiException("algothrim is incorrect.");

        if(keypairNames.size() == 0) {
            getKeyPairNames();
        }

        if(keypairNames.size() == 0) {
            throw new PkiException("not find keypair.");
        }

        Certificate decryptCert = null;
        String keypairName = "";
        Iterator<String> iter = keypairNames.keySet().iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            List<String> certList = keypairNames.get(key);
            for(int i = 0; i < certList.size(); i++) {
                Certificate cer = new Certificate(certList.get(i));
                if(cer.match(ridType, ridEncode)) {
                    keypairName = key;
                    decryptCert = cer;
                    break;
                } else {
                    cer.free();
                }
            }

            if((keypairName != "") && (decryptCert != null))
                break;
        }

        if(decryptCert == null) {
            throw new PkiException("Not found decrypt cert");
        }

        // Goes through privateKeyDecrypt, so a password prompt happens here when a UI object is
        // set.
        byte[] clear = this.privateKeyDecrypt(keypairName, algo, cipher);

        // An empty or null result returns an empty array and leaves certBuffer unchanged.
        if((clear == null) || (clear.length == 0))
            return new byte[0];

        certBuffer.append(decryptCert.pemEncode());
        return clear;
    }

    @Override
    public void free() {
        otgCosToken.free();
    }



}
