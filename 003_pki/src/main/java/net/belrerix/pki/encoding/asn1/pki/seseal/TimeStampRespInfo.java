/*
 * Holds three values taken together from a time-stamp response (a time, a token object and a
 * certificate), assigned only in the constructor and read back through package-private getters.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

class TimeStampRespInfo{
        private Date time;
        private ASN1Object tokenObj;
        private X509Certificate cert;
        /**
         * Stores each argument as given, with no null checks, so any getter may return null.
         */
        TimeStampRespInfo(Date time,ASN1Object tokenObj,X509Certificate cert){
            this.time = time;
            this.tokenObj = tokenObj;
            this.cert = cert;
        }
        Date getTime(){
            return time;
        }
        
        ASN1Object getTokenObject(){
            return tokenObj;
        }
        X509Certificate getCert(){
            return this.cert;
        }
    }
