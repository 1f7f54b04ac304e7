/*
 * A read-only JCE key store whose entries are the key pairs found on the devices listed by
 * DeviceSet. engineLoad copies the password and calls init, which rebuilds the shared list of
 * KeyEntry objects. It does so by listing device types, opening each device and adding its key
 * pairs when the device needs no login or the password verifies. Lookups scan that list by an
 * alias built from device type, serial number, label and key pair type. engineGetKey checks the
 * password again before wrapping the key pair as a private key. Setting or deleting entries
 * throws, engineStore writes nothing, and before engineLoad the store is empty.
 */
package net.belrerix.pki.jce;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.belrerix.pki.Device;
import net.belrerix.pki.DeviceSet;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PkiException;

/**
 * 从设备里得到密钥库
 */
class KeyStoreFromDevice extends KeyStoreSpi
{
    // 是否只用服务器设备
    private boolean onlyServer;

    // 用服务器设备
    public static final class DEVICE_SERVER extends KeyStoreFromDevice
    {
        public DEVICE_SERVER() throws PkiException {
            // Passing true limits init to server device types through DeviceSet.getDeviceInfo.
            super(true, "device(server)");
        }
    }

    // 用所有设备
    public static final class DEVICE extends KeyStoreFromDevice
    {
        public DEVICE() throws PkiException {
            super(false, "device");
        }
    }

    /**
     * onlyServer is read only by getDeviceInfo during each engineLoad.
     */
    protected KeyStoreFromDevice(boolean onlyServer, String name)
    {
        this.onlyServer = onlyServer;

        // The logger field is declared further down, but field initializers run before this
        // constructor body, so it is already set here.
        logger.debug("new KeyStoreFromDevice,name={}", name);
    }

    /**
     * One key pair with its first certificate, its alias and the load password that unlocked its
     * device, or null when that device needed no login.
     */
    final class KeyEntry
    {
        private String alias;
        private X509Certificate x509Cert = null;
        /**
         * Stays -1 and is handed unchanged to the private key wrappers.
         */
        private int keyUsage = -1;
        char[] password;
        KeyPair keypair;

        KeyEntry(KeyPair keypair, char[] password) throws Exception
        {
            // Only certificate index 0 is kept; with none, x509Cert stays null and the entry has a
            // key but no certificate.
            int count = keypair.getCertificateCount();
            if (count > 0) {
                net.belrerix.pki.Certificate cert = keypair.getCertificate(0);
                if (cert != null)
                    x509Cert = cert.toX509Certificate();
            }
            this.password = password;
            this.keypair = keypair;
            // The alias is computed last; if calcAlias throws, addDevice frees the key pair and
            // skips it.
            this.alias = calcAlias(keypair);
        }

        // 计算别名
        private String calcAlias(KeyPair keypair) throws Exception
        {
            Device device = null;
            try {
                // Example: device type 3, serial "A#1", label "sign" and key pair type 2 give
                // "3#A\#1#sign#S". Escaping keeps '#' usable as a separator. Any type other than 1
                // or 2 throws, so that key pair is left out of the store.
                device = keypair.getDevice();
                int devicetype = device.getType();
                String sn = device.getSerialNumber();

                StringBuilder sb = new StringBuilder();
                sb.append(devicetype).append("#").append(EscapeName(sn)).append("#");

                String label = keypair.getLabel();
                sb.append(EscapeName(label)).append("#");

                int keyPairType = keypair.getType();
                if (keyPairType == 1)
                    sb.append("E");
                else if (keyPairType == 2)
                    sb.append("S");
                else
                    throw new Exception("bad keypair type");

                return sb.toString();
            } finally {
                // The device fetched for the alias is freed whether or not the alias was built; if
                // getDevice throws, device is still null and nothing is freed.
                if (device != null)
                    device.free();
            }
        }

        /**
         * Doubles each backslash and puts a backslash before each '#'. A null name throws
         * NullPointerException.
         */
        private String EscapeName(String name)
        {
            char[] cs = name.toCharArray();
            StringBuilder sb = new StringBuilder();
            for (char c : cs) {
                if (c == '\\') {
                    sb.append('\\').append('\\');
                } else if (c == '#') {
                    sb.append('\\').append('#');
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        public String getAlias()
        {
            return alias;
        }

        public X509Certificate getCert()
        {
            return x509Cert;
        }

        public PrivateKey getPrivateKey(char[] pwd) throws UnrecoverableKeyException
        {
            // A null stored password means the device needed no login at load time, so the
            // caller's password is checked against the device itself. A PkiException there is
            // reported as a bad password.
            if (password == null) {
                if (pwd == null)
                    throw new UnrecoverableKeyException("no password");

                Device dev = keypair.getDevice();
                if (dev == null)
                    throw new UnrecoverableKeyException("get device fail");

                try {
                    if (!dev.verifyPwd(1, new String(pwd)))
                        throw new UnrecoverableKeyException("bad password");
                } catch (PkiException e) {
                    throw new UnrecoverableKeyException("bad password");
                } finally {
                    // The device reopened for the check is always freed, even when verification
                    // throws.
                    dev.free();
                }
            } else {
                if (pwd == null)
                    throw new UnrecoverableKeyException("no password");

                // Otherwise the caller's password must match the load password exactly, character
                // for character.
                if (!Arrays.equals(this.password, pwd)) {
                    throw new UnrecoverableKeyException("bad password");
                }
            }

            // Algorithm 1 is wrapped as RSAPrivateKey and 4 as ECPrivateKey; any other value, or a
            // wrapper that throws, ends in UnrecoverableKeyException.
            int algo = keypair.getAlgorithm();
            if (algo == 1) {
                try {
                    return new RSAPrivateKey(keypair, keyUsage);
                } catch (Exception ex) {
                    // The key pair belongs to this entry, so it is kept for later calls.
                    throw new UnrecoverableKeyException("new RSAPrivateKey fail");
                }
            } else if(algo == 4) {
                try {
                    return new ECPrivateKey(keypair, keyUsage);
                } catch (Exception ex) {
                    throw new UnrecoverableKeyException("new SM2PrivateKey fail");
                }
            } else {
                throw new UnrecoverableKeyException("bad keypair type");
            }
        }
    }

    /**
     * Filled only by init, in device order and then key pair index order; every other method only
     * reads it.
     */
    ArrayList<KeyEntry> list = new ArrayList<KeyEntry>();
    private final Logger logger = LoggerFactory.getLogger(KeyStoreFromDevice.class);

    @Override
    public Enumeration<String> engineAliases()
    {
        // The enumeration reads the live list, so a reload that clears it during enumeration makes
        // the ArrayList iterator throw ConcurrentModificationException.
        final Iterator<KeyEntry> iterator = list.iterator();
        return new Enumeration<String>()
        {
            @Override
            public boolean hasMoreElements()
            {
                return iterator.hasNext();
            }

            @Override
            public String nextElement()
            {
                return iterator.next().getAlias();
            }
        };
    }

    @Override
    public boolean engineContainsAlias(String alias)
    {
        if (alias == null)
            return false;

        // A linear scan where the first match wins, so of two entries with the same alias only the
        // first can be found.
        for (KeyEntry e : list) {
            if (alias.equals(e.getAlias())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        throw new KeyStoreException("engineDeleteEntry fail,keystore is readonly");
    }

    @Override
    public Certificate engineGetCertificate(String alias)
    {
        if (alias == null)
            return null;

        for (KeyEntry e : list) {
            if (alias.equals(e.getAlias())) {
                return e.getCert();
            }
        }

        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {
        Certificate cert = engineGetCertificate(alias);
        if (cert == null)
            return null;

        // Only the entry's own certificate is stored; the rest of the chain is built by
        // KeyStoreFromCertStore.buildCertChain.
        return KeyStoreFromCertStore.buildCertChain(cert);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert)
    {
        if (cert == null)
            return null;
        try {
            // Certificates are matched by comparing their encodings byte for byte. Entries without
            // a certificate are skipped, and an encoding failure returns null.
            byte[] certencode1 = cert.getEncoded();
            for (KeyEntry e : list) {
                // 没有证书的密钥对跳过
                if (e.getCert() == null)
                    continue;
                byte[] certencode2 = e.getCert().getEncoded();
                if (Arrays.equals(certencode1, certencode2))
                    return e.getAlias();
            }
            return null;
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    @Override
    public Date engineGetCreationDate(String alias)
    {
        // No creation date is stored, so each call returns the current time.
        return new Date();
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws
            NoSuchAlgorithmException, UnrecoverableKeyException
    {
        if (alias == null)
            return null;

        // Checked before the alias search, so a null or empty password throws even when the alias
        // is unknown.
        if (password == null || password.length == 0)
            throw new UnrecoverableKeyException("no password");

        for (KeyEntry e : list) {
            if (alias.equals(e.getAlias())) {
                return e.getPrivateKey(password);
            }
        }

        return null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
        // Every entry holds a key, so no alias is a certificate-only entry.
        return false;
    }

    @Override
    public boolean engineIsKeyEntry(String alias)
    {
        return engineContainsAlias(alias);
    }

    @Override
    public void engineLoad(InputStream in, char[] password) throws
            IOException, NoSuchAlgorithmException, CertificateException
    {
        char[] pwd = null;
        // The password is copied so that a caller clearing its array later does not change stored
        // passwords. An empty password becomes null, so devices that need login are skipped. The
        // input stream is ignored.
        if (password != null && password.length != 0) {
            pwd = new char[password.length];
            System.arraycopy(password, 0, pwd, 0, password.length);
        }
        init(pwd);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException
    {
        throw new KeyStoreException("engineSetCertificateEntry fail,keystore is readonly");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException
    {
        throw new KeyStoreException("engineSetKeyEntry fail,keystore is readonly");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException
    {
        throw new KeyStoreException("engineSetKeyEntry fail,keystore is readonly");
    }

    @Override
    public int engineSize()
    {
        return list.size();
    }

    /**
     * Does nothing, so storing leaves the output stream untouched.
     */
    @Override
    public void engineStore(OutputStream out, char[] password) throws
            IOException, NoSuchAlgorithmException, CertificateException
    {
    }

    private void init(char[] password)
    {
        // Cleared first so that a second load replaces the entries instead of adding to them.
        list.clear();
        int[] typearray = getDeviceTypeArray();
        if (typearray.length == 0)
            return;
        DeviceSet set = null;
        try {
            try {
                // If the set cannot be opened, the store stays empty and no exception reaches the
                // caller.
                set = new DeviceSet(typearray, 1);
            } catch (PkiException e) {
                return;
            }
            int count = set.count();
            for (int i = 0; i < count; i++) {
                Device tmp = set.get(i);
                if (tmp != null) {
                    addDevice(tmp, password);
                    // Each device is freed after its key pairs are read; entries later reopen it
                    // through keypair.getDevice().
                    tmp.free();
                }
            }
        } finally {
            if (set != null) {
                // Freed in finally, so it is also released on the early return path.
                set.free();
            }
        }
    }

    private void addDevice(Device device, char[] password)
    {
        // A device that needs login is skipped entirely when no password was given, when
        // verification fails or when it throws.
        if (device.mustLogin()) {
            if (password == null)
                return;

            try {
                if (!device.verifyPwd(1, new String(password)))
                    return;
            } catch (PkiException e) {
                return;
            }
        } else {
            // A null password is stored for devices without login, which makes getPrivateKey
            // verify the caller's password against the device later.
            password = null;
        }

        int count = device.getKeyPairCount();
        for (int i = 0; i < count; i++) {
            KeyPair keypair = device.getKeyPair(i);
            if (keypair == null)
                continue;
            try {
                list.add(new KeyEntry(keypair, password));
            } catch (Exception ex) {
                // A key pair whose entry cannot be built, for example one with an unknown type, is
                // freed and left out.
                keypair.free();
            }
        }
    }

    // 取所有设备类型
    private int[] getDeviceTypeArray()
    {
        Map<Integer, String> map = null;
        try {
            map = DeviceSet.getDeviceInfo(onlyServer);
        } catch (PkiException e) {
            // A failed lookup gives an empty array, which init treats as no devices.
            return new int[0];
        }
        int count = map.size();
        int[] array = new int[count];
        int i = 0;

        Set<Map.Entry<Integer, String>> entrySet = map.entrySet();
        for (Map.Entry<Integer, String> e : entrySet) {
            // Only the map keys are used; the order follows the map's iteration order.
            int devicetype = e.getKey();
            array[i++] = devicetype;
        }
        return array;
    }
}
