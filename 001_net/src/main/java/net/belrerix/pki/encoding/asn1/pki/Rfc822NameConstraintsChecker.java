/*
 * Decides whether a certificate's email identities satisfy a set of rfc822Name subtrees. The
 * public check gathers names from three places: rfc822Name alternative names, otherName entries of
 * type 1.3.6.1.5.5.7.8.9 that carry a UTF8String, and subject emailAddress attributes, which are
 * read only when no rfc822Name alternative name exists. Each name is tested against every subtree
 * by the private check, and the utf8Allowed flag inverts that check's result. match tells callers
 * whether a subtree's base is an rfc822Name.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.UTF8String;

public class Rfc822NameConstraintsChecker implements NameConstraintsChecker
{
	private Rfc822NameConstraintsChecker()
	{
	}

	/**
	 * Each call returns a new instance; the class holds no fields, so any instance behaves the
	 * same.
	 */
	public static Rfc822NameConstraintsChecker getInstance()
	{
		return new Rfc822NameConstraintsChecker();
	}

	/**
	 * When utf8Allowed is true, a name passes if at least one subtree matches it. When false, the
	 * first subtree that matches makes the whole result false. Either way, an empty subtrees array
	 * fails every name found, while a certificate with no email names passes.
	 */
	@Override
	public boolean check( boolean utf8Allowed, GeneralSubtree[] subtrees, GeneralNames altNames, X500Name subject ) throws PkiException
	{
		// Only an rfc822Name alternative name sets this; an SmtpUTF8Mailbox otherName does not, so
		// the subject emailAddress scan still runs.
		boolean has_rfc822 = false;
		// 查altNames中的有没有
		if ( altNames != null )
		{
			int num = altNames.size();
			for ( int i = 0; i < num; i++ )
			{
				GeneralName gName = altNames.get( i );
				int gType = gName.getType();
				if ( gType == 1 /* rfc822Name */ )
				{
					has_rfc822 = true;
					String rfc822_name = gName.getRFC822Name();
					boolean allow = false;
					for ( GeneralSubtree subtree : subtrees )
					{
						GeneralName base = subtree.getBase();
						// Every subtree base must be an rfc822Name; any other base type aborts
						// with UnsupportedNameConstraintsException instead of being skipped.
						if ( base.getType() != 1 )
							throw new UnsupportedNameConstraintsException( "subtree not rfc822name" );
						if ( this.check( utf8Allowed, base.getRFC822Name(), rfc822_name ) )
						{
							allow = true;
						}
						else if ( utf8Allowed == false )
						{
							return false;
						}
					}
					if ( allow == false )
						return false;
				}
				else if ( gType == 0 /* otherName */ )
				{
					OtherName otherName = gName.getOtherName();
					if ( otherName.getType().equals( "1.3.6.1.5.5.7.8.9" ) )
						// smtp_utf8_mailbox
					{
						ASN1Object value = otherName.getValue();
						String rfc822_name;
						// A mailbox value of any other ASN.1 type raises PkiException instead of
						// counting as a non-match.
						if ( value instanceof UTF8String )
						{
							rfc822_name = ( (UTF8String) value ).getString();
						}
						else
						{
							throw new PkiException( "bad smtp utf8 mailbox,not utf8string" );
						}
						boolean allow = false;
						for ( GeneralSubtree subtree : subtrees )
						{
							GeneralName base = subtree.getBase();
							if ( base.getType() != 1 )
								throw new UnsupportedNameConstraintsException( "subtree not rfc822name" );
							if ( this.check( utf8Allowed, base.getRFC822Name(), rfc822_name ) )
							{
								allow = true;
							}
							else if ( utf8Allowed == false )
							{
								return false;
							}
						}
						if ( allow == false )
							return false;
					}
				}
			}
		}
		// Subject emailAddress attributes (1.2.840.113549.1.9.1) are the fallback and are checked
		// across every RDN and every attribute in it.
		if ( has_rfc822 == false )
		{
			// 查subject中的emailAddress属性
			for ( int i = 0; i < subject.size(); i++ )
			{
				RelativeDistinguishedName rdn = subject.get( i );
				for ( int j = 0; j < rdn.size(); j++ )
				{
					AttributeTypeAndValue atv = rdn.get( j );
					if ( atv.getType().equals( "1.2.840.113549.1.9.1" ) )
					{
						// Email
						// Address
						boolean allow = false;
						for ( GeneralSubtree subtree : subtrees )
						{
							GeneralName base = subtree.getBase();
							if ( base.getType() != 1 )
								throw new UnsupportedNameConstraintsException( "subtree not rfc822name" );
							if ( this.check( utf8Allowed, base.getRFC822Name(), atv.getStringValue() ) )
							{
								allow = true;
							}
							else if ( utf8Allowed == false )
							{
								return false;
							}
						}
						if ( allow == false )
							return false;
					}
				}
			}

		}
		return true;
	}

	// subtree,value
	private boolean check( boolean utf8Allowed, String constraintedName, String value ) throws PkiException
	{
		// A constraint containing '@' must equal the whole value, case-sensitively. Otherwise the
		// constraint is a host and is compared with the text after the value's first '@', which
		// must exist and must not be the last character.
		if ( constraintedName.indexOf( "@" ) != -1 )
		{
			if ( constraintedName.equals( value ) )
				if ( utf8Allowed )
					return true;
				else
					return false;
			else if ( utf8Allowed )
				return false;
			else
				return true;
		}
		String dns_name = constraintedName;
		if ( dns_name.length() == 0 )
			throw new NameConstraintsException( "bad rfc822name constraint" );
		int i = value.indexOf( "@" );
		if ( i == -1 || i == value.length() - 1 )
		{
			throw new PkiException( "bad rfc822name,not @" );
		}
		String dnsNamepart = value.substring( i + 1 );

		if ( dns_name.charAt( 0 ) != '.' )
		{
			// 全部匹配，忽略大小写
			if ( dns_name.equalsIgnoreCase( dnsNamepart ) )
				if ( utf8Allowed )
					return true;
				else
					return false;
			else if ( utf8Allowed )
				return false;
			else
				return true;
		}
		else
		{
			// A leading-dot constraint matches any domain that ends with it, ignoring case. For
			// ".example.com" and "mail.example.com" the index is 4, and 4 + 12 = 16 is the domain
			// length, so it matches. "example.com" gives -1 and does not match. A domain that
			// starts with the constraint throws.
			i = dnsNamepart.toLowerCase().lastIndexOf( dns_name.toLowerCase() );
			if ( i == 0 )
			{
				throw new PkiException( "bad dns name part,begin with ." );
			}
			// 域名须以约束结尾
			else if ( i != -1 && i + dns_name.length() == dnsNamepart.length() )
				if ( utf8Allowed )
					return true;
				else
					return false;
			else if ( utf8Allowed )
				return false;
			else
				return true;
		}
	}

	/**
	 * A PkiException while reading the base counts as no match rather than propagating.
	 */
	@Override
	public boolean match( GeneralSubtree subtree )
	{
		try
		{
			GeneralName base = subtree.getBase();
			if ( base.getType() != 1 )
				return false;
		}
		catch ( PkiException e )
		{

			return false;
		}
		return true;
	}
}
