/*
 * Implements a JCE certificate factory service that builds certificates, CRLs and certification
 * paths from input streams. The generate methods peek at the first byte to choose between decoding
 * a DER structure, passing the whole stream's bytes to a byte-array parser, and stripping PEM
 * armour. The PEM path runs readPEM through skipHeader, readUtil and skipTail in that order, and
 * it needs a stream that supports mark and reset. The collection methods loop over consecutive PEM
 * blocks, using an IsEOS flag that the tail reader sets at end of stream. For DER input they fall
 * back to a PKCS#7 SignedData bundle when the data is not a single item.
 */
package net.belrerix.pki.jce.software;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.AnyType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.pki.PkiPath;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;

public final class X509CertificateFactory extends CertificateFactorySpi {
    @Override
    public java.security.cert.Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
        // Streams without mark support skip format detection: the whole stream is read and handed
        // to the byte-array constructor, because the single-byte peek below needs reset.
        java.security.cert.Certificate certificate;
        try {
            if (!in.markSupported()) {
                byte[] certBytes = this.readFull(in);
                certificate = new X509Certificate(new net.belrerix.pki.encoding.asn1.pki.X509Certificate(certBytes));
                return certificate;
            }
            // Mark with limit 1 so the peeked byte can be pushed back with reset before the chosen
            // decoder reads from the start.
            in.mark(1);
            int b = in.read();
            ASN1Object.LongOutputParam longOutputParam = new ASN1Object.LongOutputParam();
            // 48 (0x30) is the DER SEQUENCE tag, so the stream is decoded directly as a
            // Certificate structure and only that object is consumed.
            if (b == 48) {
                in.reset();
                ASN1Object asn1Obj = ASN1Object.decode(in, ASN1TypeManager.getInstance().get("Certificate"), longOutputParam);
                certificate = new X509Certificate(new net.belrerix.pki.encoding.asn1.pki.X509Certificate((Sequence)asn1Obj));
                return certificate;
            }
            // 77 is ASCII 'M', the usual first character of base64-encoded DER; the remaining
            // stream is read in full and parsed from bytes.
            if (b == 77) {
                in.reset();
                byte[] certBytes = this.readFull(in);
                certificate = new X509Certificate(new net.belrerix.pki.encoding.asn1.pki.X509Certificate(certBytes));
                return certificate;
            }
            // 45 is ASCII '-', the start of a PEM "-----BEGIN" line; only the first CERTIFICATE
            // block is read, and the end-of-stream flag is discarded.
            if (b == 45) {
                in.reset();
                byte[] certBytes = this.readPEM(in, new String[]{"CERTIFICATE"}, new IsEOS());
                certificate = new X509Certificate(new net.belrerix.pki.encoding.asn1.pki.X509Certificate(certBytes));
                return certificate;
            }
            // Any other first byte, including -1 for an empty stream, is rejected.
            throw new CertificateException("bad cert");
        }
        catch (IOException ex) {
            throw new CertificateException("io error", ex);
        }
        catch (ASN1Exception ex) {
            throw new CertificateException("bad cert", ex);
        }
        catch (PkiException ex) {
            throw new CertificateException("bad cert", ex);
        }
    }

    @Override
    public Collection<? extends java.security.cert.Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
        // Non-markable input is buffered into a ByteArrayInputStream so that both the peek below
        // and the mark/reset calls inside skipHeader and skipTail work.
        InputStream din = null;
        try {
            int b;
            if (!in.markSupported()) {
                byte[] ber = this.readFull(in);
                din = new ByteArrayInputStream(ber);
            } else {
                din = in;
            }
            din.mark(1);
            b = din.read();
            ArrayList<java.security.cert.Certificate> result = new ArrayList<java.security.cert.Certificate>();
            if (b == 48) {
                din.reset();
                ASN1Object.LongOutputParam longOutputParam = new ASN1Object.LongOutputParam();
                // Decoded as an untyped value first, so the same parsed object can be converted to
                // Certificate and, if that fails, to ContentInfo without reading the stream twice.
                ASN1Object asn1Obj = ASN1Object.decode(din, AnyType.getInstance(), longOutputParam);
                try {
                    ASN1Object x509Obj = asn1Obj.to(ASN1TypeManager.getInstance().get("Certificate"));
                    result.add(new X509Certificate(new net.belrerix.pki.encoding.asn1.pki.X509Certificate((Sequence)x509Obj)));
                }
                catch (ASN1Exception ex) {
                    // not a single certificate: treat it as a PKCS#7 SignedData bundle
                    ASN1Object tmp = asn1Obj.to(ASN1TypeManager.getInstance().get("ContentInfo"));
                    // If the ContentInfo conversion also fails, its ASN1Exception reaches the
                    // outer catch and is reported as "bad cert".
                    SignedData sd = new SignedData((Sequence)tmp);
                    ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate> certs = sd.getCertificates().getX509PublicKeyCerts();
                    for (net.belrerix.pki.encoding.asn1.pki.X509Certificate t: certs) {
                        result.add(new X509Certificate(t));
                    }
                }
            } else if (b == 77) {
                din.reset();
                byte[] certBytes = this.readFull(din);
                result.add(new X509Certificate(new net.belrerix.pki.encoding.asn1.pki.X509Certificate(certBytes)));
            } else if (b == 45) {
                din.reset();
                IsEOS isEOS = new IsEOS();
                // One IsEOS instance is shared across iterations; skipTail sets it to true once
                // only line breaks remain. Any other trailing text makes the next readPEM fail on
                // its header check, so the whole call throws.
                do {
                    byte[] certBytes = this.readPEM(din, new String[]{"CERTIFICATE"}, isEOS);
                    result.add(new X509Certificate(new net.belrerix.pki.encoding.asn1.pki.X509Certificate(certBytes)));
                } while (!isEOS.value);
            } else {
                throw new CertificateException("bad cert");
            }
            return result;
        }
        catch (IOException ex) {
            throw new CertificateException("io error", ex);
        }
        catch (ASN1Exception ex) {
            throw new CertificateException("bad cert", ex);
        }
        catch (PkiException ex) {
            throw new CertificateException("bad cert", ex);
        }
    }

    @Override
    public CRL engineGenerateCRL(InputStream in) throws CRLException {
        CRL crl;
        try {
            // Same detection scheme as engineGenerateCertificate, with CRL as the DER type and
            // "X509 CRL" or "CRL" as the accepted PEM labels.
            if (!in.markSupported()) {
                byte[] crlBytes = this.readFull(in);
                crl = new X509CRL(new net.belrerix.pki.encoding.asn1.pki.X509CRL(crlBytes));
                return crl;
            }
            in.mark(1);
            int b = in.read();
            ASN1Object.LongOutputParam longOutputParam = new ASN1Object.LongOutputParam();
            if (b == 48) {
                in.reset();
                ASN1Object asn1Obj = ASN1Object.decode(in, ASN1TypeManager.getInstance().get("CRL"), longOutputParam);
                crl = new X509CRL(new net.belrerix.pki.encoding.asn1.pki.X509CRL((Sequence)asn1Obj));
                return crl;
            }
            if (b == 77) {
                in.reset();
                byte[] crlBytes = this.readFull(in);
                crl = new X509CRL(new net.belrerix.pki.encoding.asn1.pki.X509CRL(crlBytes));
                return crl;
            }
            if (b == 45) {
                in.reset();
                // Labels are tried in array order and the first match wins; the matched label must
                // also appear in the END line.
                byte[] crlBytes = this.readPEM(in, new String[]{"X509 CRL", "CRL"}, new IsEOS());
                crl = new X509CRL(new net.belrerix.pki.encoding.asn1.pki.X509CRL(crlBytes));
                return crl;
            }
            throw new CRLException("bad crl");
        }
        catch (IOException ex) {
            throw new CRLException("io error", ex);
        }
        catch (ASN1Exception ex) {
            throw new CRLException("bad crl", ex);
        }
        catch (PkiException ex) {
            throw new CRLException("bad crl", ex);
        }
    }

    @Override
    public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
        InputStream din = null;
        try {
            int b;
            // Buffering non-markable streams here serves the same purpose as in
            // engineGenerateCertificates: later steps rely on mark and reset.
            if (!in.markSupported()) {
                byte[] ber = this.readFull(in);
                din = new ByteArrayInputStream(ber);
            } else {
                din = in;
            }
            din.mark(1);
            b = din.read();
            ArrayList<CRL> result = new ArrayList<CRL>();
            if (b == 48) {
                din.reset();
                ASN1Object.LongOutputParam longOutputParam = new ASN1Object.LongOutputParam();
                ASN1Object asn1Obj = ASN1Object.decode(din, AnyType.getInstance(), longOutputParam);
                try {
                    // Same single-item-then-SignedData fallback as the certificate collection
                    // method, taking the bundle's CRL set instead of its certificates.
                    ASN1Object x509Obj = asn1Obj.to(ASN1TypeManager.getInstance().get("CRL"));
                    result.add(new X509CRL(new net.belrerix.pki.encoding.asn1.pki.X509CRL((Sequence)x509Obj)));
                }
                catch (ASN1Exception ex) {
                    // not a single CRL: treat it as a PKCS#7 SignedData bundle
                    ASN1Object tmp = asn1Obj.to(ASN1TypeManager.getInstance().get("ContentInfo"));
                    SignedData sd = new SignedData((Sequence)tmp);
                    ArrayList<net.belrerix.pki.encoding.asn1.pki.X509CRL> crls = sd.getCrls().getCRLs();
                    for (net.belrerix.pki.encoding.asn1.pki.X509CRL t: crls) {
                        result.add(new X509CRL(t));
                    }
                }
            } else if (b == 77) {
                din.reset();
                byte[] crlBytes = this.readFull(din);
                result.add(new X509CRL(new net.belrerix.pki.encoding.asn1.pki.X509CRL(crlBytes)));
            } else if (b == 45) {
                din.reset();
                IsEOS isEOS = new IsEOS();
                // Loops over consecutive PEM CRL blocks until skipTail reports end of stream.
                do {
                    byte[] crlBytes = this.readPEM(din, new String[]{"X509 CRL", "CRL"}, isEOS);
                    result.add(new X509CRL(new net.belrerix.pki.encoding.asn1.pki.X509CRL(crlBytes)));
                } while (!isEOS.value);
            } else {
                throw new CRLException("bad crl");
            }
            return result;
        }
        catch (IOException ex) {
            throw new CRLException("io error", ex);
        }
        catch (ASN1Exception ex) {
            throw new CRLException("bad crl", ex);
        }
        catch (PkiException ex) {
            throw new CRLException("bad crl", ex);
        }
    }

    /**
     * Drains the stream to its end in 8 KB chunks. The BufferedInputStream wrapper may read ahead,
     * which does no harm because everything up to end of stream is consumed anyway.
     */
    private byte[] readFull(InputStream in) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        BufferedInputStream reader = new BufferedInputStream(in);
        byte[] tmp = new byte[8192];
        int read;
        while ((read = reader.read(tmp)) != -1) {
            bao.write(tmp, 0, read);
        }
        return bao.toByteArray();
    }

    /**
     * The three steps must run in this order: the header step leaves the stream at the first body
     * byte, and readUtil consumes the first '-' of the END line, which skipTail expects. The
     * returned bytes are the PEM body exactly as read, with its line breaks.
     */
    private byte[] readPEM(InputStream in, String[] names, IsEOS isEOS) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] tailName = this.skipHeader(in, names);
        this.readUtil(in, bao);
        boolean eos = this.skipTail(in, tailName);
        isEOS.value = eos;
        return bao.toByteArray();
    }

    // Consumes "-----BEGIN <name>-----" plus trailing line breaks and returns the matched name bytes
    private byte[] skipHeader(InputStream in, String[] names) throws IOException {
        // Every accepted header is "-----BEGIN " (11 bytes) plus the label plus "-----" (5 bytes),
        // i.e. label length + 16. For {"X509 CRL","CRL"} that gives 24. Reading that many bytes
        // covers the longest header, but the stream must hold at least that many bytes even when a
        // shorter label matches.
        int maxNameLen = this.maxNameLen(names);
        byte[] tmp = null;
        // The mark limit equals the bytes read next, so the reset below stays valid.
        in.mark(maxNameLen);
        tmp = this.readLength(in, maxNameLen);
        int pos = 0;
        for (int i = 0; i < 5; ++i) {
            if (tmp[pos + i] != 45) {
                throw new IOException("bad header");
            }
        }
        if (tmp[pos += 5] != 66) {
            throw new IOException("bad header");
        }
        if (tmp[++pos] != 69) {
            throw new IOException("bad header");
        }
        if (tmp[++pos] != 71) {
            throw new IOException("bad header");
        }
        if (tmp[++pos] != 73) {
            throw new IOException("bad header");
        }
        if (tmp[++pos] != 78) {
            throw new IOException("bad header");
        }
        if (tmp[++pos] != 32) {
            throw new IOException("bad header");
        }
        byte[] name = this.matchName(tmp, ++pos, names);
        if (name == null) {
            throw new IOException("bad header");
        }
        pos += name.length;
        for (int i = 0; i < 5; ++i) {
            if (tmp[pos + i] != 45) {
                throw new IOException("bad header");
            }
        }
        // Rewind and consume exactly the header length. For "CRL" that is 11 + 3 + 5 = 19 of the
        // 24 peeked bytes, leaving the rest for the body.
        in.reset();
        this.readLength(in, pos += 5);
        int b;
        // Skips CR and LF bytes after the header. Each byte is marked before it is read, so the
        // first other byte can be pushed back by the reset below.
        do {
            in.mark(1);
            b = in.read();
        } while (b == 13 || b == 10);
        // A header followed by nothing but line breaks is treated as truncated input.
        if (b == -1) {
            throw new IOException("need more data");
        }
        in.reset();
        return name;
    }

    /**
     * Returns the UTF-8 bytes of the first label in names that matches at offset, or null if none
     * match; skipHeader uses the returned length to find the closing dashes.
     */
    private byte[] matchName(byte[] tmp, int offset, String[] names) {
        byte[] result = null;
        for (int i = 0; i < names.length; ++i) {
            result = this.matchName(tmp, offset, names[i]);
            if (result == null) continue;
            return result;
        }
        return null;
    }

    /**
     * Compares byte by byte without bounds checks. This stays in range because the caller's buffer
     * is sized from the longest label plus 16, and the label starts at offset 11.
     */
    private byte[] matchName(byte[] tmp, int offset, String name) {
        try {
            byte[] result = name.getBytes("UTF-8");
            for (int i = 0; i < result.length; ++i) {
                if (tmp[offset + i] == result[i]) continue;
                return null;
            }
            return result;
        }
        catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * Takes the maximum of label length + 16 over all labels. names must hold at least one entry,
     * since names[0] is read unconditionally.
     */
    private int maxNameLen(String[] names) {
        int result = names[0].length() + 16;
        for (int i = 1; i < names.length; ++i) {
            int len = names[i].length() + 16;
            if (result >= len) continue;
            result = len;
        }
        return result;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked for. End of stream before
     * len bytes have arrived raises "need more data" instead of returning a short array.
     */
    private byte[] readLength(InputStream in, int len) throws IOException {
        byte[] tmp = new byte[len];
        int offset = 0;
        while (offset < len) {
            int read = in.read(tmp, offset, len - offset);
            if (read == -1) {
                throw new IOException("need more data");
            }
            offset += read;
        }
        if (offset == len) {
            return tmp;
        }
        throw new IOException("read data fail");
    }

    /**
     * Copies body bytes until the first '-', which is consumed and not stored. This relies on the
     * body never containing '-', which holds for base64 text. Reaching end of stream first means
     * the END line is missing.
     */
    private void readUtil(InputStream in, ByteArrayOutputStream bao) throws IOException {
        while (true) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("need more data");
            }
            if (b == 45) {
                break;
            }
            bao.write(b);
        }
    }

    // The first '-' of the tail was already consumed by readUtil; returns true at end of stream
    private boolean skipTail(InputStream in, byte[] tailName) throws IOException {
        // The remaining tail is "----" (4) + "END " (4) + label + "-----" (5) = label length + 13.
        // For CERTIFICATE that is 24 bytes.
        byte[] tmp = this.readLength(in, 13 + tailName.length);
        int pos = 0;
        for (int i = 0; i < 4; ++i) {
            if (tmp[pos + i] != 45) {
                throw new IOException("bad tail");
            }
        }
        if (tmp[pos += 4] != 69) {
            throw new IOException("bad tail");
        }
        if (tmp[++pos] != 78) {
            throw new IOException("bad tail");
        }
        if (tmp[++pos] != 68) {
            throw new IOException("bad tail");
        }
        if (tmp[++pos] != 32) {
            throw new IOException("bad tail");
        }
        ++pos;
        // The END label must match the label found in the header byte for byte.
        for (int i = 0; i < tailName.length; ++i) {
            if (tmp[pos + i] == tailName[i]) continue;
            throw new IOException("bad tail");
        }
        pos += tailName.length;
        for (int i = 0; i < 5; ++i) {
            if (tmp[pos + i] != 45) {
                throw new IOException("bad tail");
            }
        }
        pos += 5;
        int b;
        // Line breaks after the tail are consumed, so the next PEM block, if any, starts at its
        // '-' after the reset.
        do {
            in.mark(1);
            b = in.read();
        } while (b == 13 || b == 10);
        // End of stream after the tail ends the multi-block loops in the collection methods.
        if (b == -1) {
            return true;
        }
        in.reset();
        return false;
    }

    @Override
    public Iterator<String> engineGetCertPathEncodings() {
        // The first entry is the default encoding, which matches the single-argument
        // engineGenerateCertPath below.
        return Arrays.asList(new String[]{"PkiPath", "PKCS7"}).iterator();
    }

    @Override
    public CertPath engineGenerateCertPath(List<? extends java.security.cert.Certificate> certificates) throws CertificateException {
        try {
            // X509CertPath receives the caller's list, and its PkiException is reported as
            // CertificateException.
            return new X509CertPath(certificates);
        }
        catch (PkiException ex) {
            throw new CertificateException("bad certs", ex);
        }
    }

    @Override
    public CertPath engineGenerateCertPath(InputStream inputStream) throws CertificateException {
        // With no encoding given, PkiPath is assumed.
        return this.engineGenerateCertPath(inputStream, "PkiPath");
    }

    @Override
    public CertPath engineGenerateCertPath(InputStream inputStream, String encoding) throws CertificateException {
        try {
            if ("PkiPath".equals(encoding)) {
                ASN1Object.LongOutputParam longOutputParam = new ASN1Object.LongOutputParam();
                // The stream must hold a DER PkiPath, a SEQUENCE OF certificates; the path keeps
                // the order that PkiPath.getCerts returns.
                ASN1Object asn1Obj = ASN1Object.decode(inputStream, ASN1TypeManager.getInstance().get("PkiPath"), longOutputParam);
                PkiPath pkiPath = new PkiPath((SequenceOf)asn1Obj);
                return new X509CertPath(pkiPath.getCerts());
            }
            if ("PKCS7".equals(encoding)) {
                ASN1Object.LongOutputParam longOutputParam = new ASN1Object.LongOutputParam();
                // PKCS7 input is a ContentInfo wrapping SignedData; only its X.509 public-key
                // certificates form the path, and any CRLs it carries are ignored.
                ASN1Object asn1Obj = ASN1Object.decode(inputStream, ASN1TypeManager.getInstance().get("ContentInfo"), longOutputParam);
                SignedData sd = new SignedData((Sequence)asn1Obj);
                ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate> list = sd.getCertificates().getX509PublicKeyCerts();
                return new X509CertPath(list);
            }
            // Encoding names are matched case-sensitively, and null also ends up here.
            throw new CertificateException("unsupport encoding: " + encoding);
        }
        catch (PkiException ex) {
            throw new CertificateException("bad certpath encode", ex);
        }
        catch (IOException ex) {
            throw new CertificateException("io error", ex);
        }
    }

    /**
     * Mutable holder used as an output parameter: readPEM stores skipTail's end-of-stream result
     * in it so callers can stop looping over PEM blocks.
     */
    class IsEOS {
        boolean value;

        IsEOS() {
        }
    }
}
