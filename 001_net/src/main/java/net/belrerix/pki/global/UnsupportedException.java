/*
 * Re-declares net.belrerix.pki.UnsupportedException in the global package; each of its four
 * constructors passes its message, its cause or both straight to the superclass unchanged.
 */
package net.belrerix.pki.global;

public class UnsupportedException extends net.belrerix.pki.UnsupportedException
{
	private static final long serialVersionUID = -3405151586986063654L;

	public UnsupportedException(String msg){
    	super(msg);
    }

    public UnsupportedException(){
    	super();
    }
    
    public UnsupportedException(Throwable cause){
    	super(cause);
    }
    
    public UnsupportedException(String msg,Throwable cause){
    	super(msg, cause);
    }
}
