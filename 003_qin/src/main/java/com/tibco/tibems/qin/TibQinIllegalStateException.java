package com.tibco.tibems.qin;

/**
 * This exception is thrown when an invalid operation is performed on an object.  It is typically thrown when a method is invoked on a closed/stopped object.
 */
public class TibQinIllegalStateException extends TibQinException
{ 

	private static final long serialVersionUID = -306541802175321371L;

	/** 
	 * Construct a new instance of this exception.
	 */
   public TibQinIllegalStateException(){
	   super();
   }

   /**
    * Construct a new instance of this exception.
    * @param message reason for the exception.
    */
   public TibQinIllegalStateException(String message) { 
      super(message);
   }

   /**
    * Construct a new instance of this exception.
    * @param message reason for the exception.
    * @param cause nested exception that caused this one.
    */
   public TibQinIllegalStateException(String message, Throwable cause) { 
      super(message, cause);
   }

   /**
    * Construct a new instance of this exception.
    * @param cause nested exception that caused this one.
    */
   public TibQinIllegalStateException(Throwable cause) { 
      super(cause);
   }
}
