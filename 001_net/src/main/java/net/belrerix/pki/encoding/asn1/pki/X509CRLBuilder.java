/*
 * Collects CRL fields for one issuer certificate, then signs them into an X509CRL. Setters store
 * values, rejecting nulls and, for version 0, any CRL or entry extensions. sign calls buildTbs,
 * which first runs checkCompleteness to require both update times and reject duplicate extension
 * OIDs, then assembles the TBSCertList. The encoded TBS bytes are signed and placed, with the
 * algorithm and the signature bits, in the outer CRL sequence.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class X509CRLBuilder
{
  private static final SequenceType crlType = (SequenceType)ASN1TypeManager.getInstance().get("CRL");
  private static final SequenceType tbsType = (SequenceType)ASN1TypeManager.getInstance().get("TBSCertList");
  private static final TaggedType extsType = (TaggedType)ASN1TypeManager.getInstance().get("TBSCertList.crlExtensions");
  private X509Certificate issuer;
  /**
   * Version value 1 is the default and is written into the TBS; 0 is the only other allowed value,
   * which omits the field and bars all extensions.
   */
  private int version = 1;
  private Date thisUpdate;
  private Date nextUpdate;
  private CRLEntries entries;
  private Extensions exts;

  public X509CRLBuilder(X509Certificate issuer)
    throws PkiException
  {
    if (issuer == null) {
      throw new PkiException("issuer is null");
    }
    this.issuer = issuer;
  }

  public void setVersion(int version)
    throws PkiException
  {
    if ((version != 1) && (version != 0)) {
      throw new PkiException(new StringBuilder().append("bad version ").append(version).toString());
    }
    this.version = version;
  }

  public void setThisUpdate(Date time)
    throws PkiException
  {
    if (time == null) {
      throw new PkiException("thisUpdate is null");
    }
    this.thisUpdate = time;
  }

  public void setNextUpdate(Date time)
    throws PkiException
  {
    if (time == null) {
      throw new PkiException("nextUpdate is null");
    }
    this.nextUpdate = time;
  }

  public void setCRLEntries(CRLEntries entries)
    throws PkiException
  {
    // Checks against the version set at this moment; because setVersion can be called afterwards,
    // checkCompleteness repeats the test at signing time.
    if ((entries != null) && (this.version == 0)) {
      int size = entries.size();
      for (int i = 0; i < size; i++) {
        if (entries.get(i).getExtensions() != null) {
          throw new PkiException("v1 crl has crlentry extensions");
        }

      }

    }

    this.entries = entries;
  }

  public void setExtensions(Extensions exts) throws PkiException {
    if ((exts != null) && (this.version == 0)) {
      throw new PkiException("v1 crl has extensions");
    }
    this.exts = exts;
  }

  public X509CRL sign(Signable signer, AlgorithmIdentifier signAlgo) throws PkiException {
    if (signer == null) {
      throw new PkiException("signer is null");
    }
    if (signAlgo == null) {
      throw new PkiException("signAlgo is null");
    }
    Sequence tbs = buildTbs(signAlgo);
    // The signer receives the full encoded TBS, from offset 0 through its length; the same tbs
    // object is then added as the first CRL element.
    byte[] tbsOcts = tbs.encode();
    byte[] signature = signer.sign(signAlgo, tbsOcts, 0, tbsOcts.length);
    Sequence crl = new Sequence(crlType);
    crl.add(tbs);
    // signAlgo appears both inside the TBS and here as the outer signature algorithm; the
    // signature goes into a bit string with 0 unused bits.
    crl.add(signAlgo.getASN1Object());
    crl.add(new BitString(0, signature));
    return new X509CRL(crl);
  }

  private void checkCompleteness() throws PkiException {
    if (this.thisUpdate == null) {
      throw new PkiException("no thisUpdate");
    }
    if (this.nextUpdate == null) {
      throw new PkiException("no nextUpdate");
    }
    // For version 0, no entry may carry extensions. Otherwise each entry's extensions are compared
    // pairwise, and an OID found at two indexes throws with the entry index; e.g. an entry listing
    // the same OID at positions 0 and 2 fails at j=0, k=2.
    if (this.entries != null)
      if (this.version == 0) {
        int size = this.entries.size();
        for (int i = 0; i < size; i++) {
          if (this.entries.get(i).getExtensions() != null) {
            throw new PkiException("v1 crl has crlentry extensions");
          }
        }

      }
      else
      {
        int size = this.entries.size();
        for (int i = 0; i < size; i++) {
          Extensions crlEntryExts = this.entries.get(i).getExtensions();
          if (crlEntryExts != null) {
            int extsSize = crlEntryExts.size();
            for (int j = 0; j < extsSize; j++) {
              Extension ext1 = crlEntryExts.get(j);
              String oid = ext1.getOid();
              for (int k = 0; k < extsSize; k++)
                if ((k != j) && 
                  (oid.equals(crlEntryExts.get(k).getOid()))) {
                  throw new PkiException(new StringBuilder().append("the entry(").append(i).append(")").append(" has duplicate crlentry extension").append(oid).toString());
                }
            }
          }
        }
      }
    if (this.exts != null)
    {
      if (this.version == 0) {
        throw new PkiException("v1 crl has extensions");
      }
      // The same pairwise duplicate scan is applied to CRL-level extensions, quadratic in their
      // count; equal OIDs at any two distinct indexes throw.
      int size = this.exts.size();
      for (int i = 0; i < size; i++) {
        Extension ext = this.exts.get(i);
        String oid = ext.getOid();
        for (int j = 0; j < size; j++)
          if ((i != j) && (
            (oid.equals(this.exts.get(j).getOid()))))
            throw new PkiException(new StringBuilder().append("crl has duplicate extension").append(oid).toString());
      }
    }
  }

  private Sequence buildTbs(AlgorithmIdentifier signAlgo)
    throws PkiException
  {
    checkCompleteness();
    Sequence tbs = new Sequence(tbsType);
    // Fields are added in TBSCertList order: the optional version, the signature algorithm, the
    // issuer name taken from the issuer certificate's subject, thisUpdate, nextUpdate, the
    // optional entries and the optional tagged extensions.
    if (this.version != 0) {
      tbs.add(new net.belrerix.pki.encoding.asn1.Integer(this.version));
    }
    tbs.add(signAlgo.getASN1Object());
    tbs.add(this.issuer.getSubject().getASN1Object());
    // Each Date goes through Time, so its year picks UTCTime or GeneralizedTime.
    tbs.add(new Time(this.thisUpdate).getASN1Object());
    tbs.add(new Time(this.nextUpdate).getASN1Object());
    if (this.entries != null) {
      tbs.add(this.entries.getASN1Object());
    }
    if (this.exts != null) {
      // The extensions are wrapped in the tagged type registered for the crlExtensions field.
      tbs.add(new TaggedValue(extsType, this.exts.getASN1Object()));
    }
    return tbs;
  }
}
