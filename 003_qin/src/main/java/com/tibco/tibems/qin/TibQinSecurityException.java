package com.tibco.tibems.qin;

/**
 * This exception is thrown when an invalid operation is performed on an object
 * relating to security.
 */
public class TibQinSecurityException extends TibQinException
{ 

	private static final long serialVersionUID = 3667910266187118727L;

	/** 
	 * Construct a new instance of this exception.
	 */
   public TibQinSecurityException(){
	   super();
   }

   /**
    * Construct a new instance of this exception.
    * @param message reason for the exception.
    */
   public TibQinSecurityException(String message) { 
      super(message);
   }

   /**
    * Construct a new instance of this exception.
    * @param message reason for the exception.
    * @param cause nested exception that caused this one.
    */
   public TibQinSecurityException(String message, Throwable cause) { 
      super(message, cause);
   }

   /**
    * Construct a new instance of this exception.
    * @param cause nested exception that caused this one.
    */
   public TibQinSecurityException(Throwable cause) { 
      super(cause);
   }
}
