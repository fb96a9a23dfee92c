package com.tibco.tibems.qin;

/**
 * This exception is thrown when an invalid member is addressed
 */
public class TibQinInvalidMemberException extends TibQinException
{ 

	private static final long serialVersionUID = 3611462486734830245L;

	/** 
	 * Construct a new instance of this exception.
	 */
   public TibQinInvalidMemberException(){
	   super();
   }

   /**
    * Construct a new instance of this exception.
    * @param message reason for the exception.
    */
   public TibQinInvalidMemberException(String message) { 
      super(message);
   }

   /**
    * Construct a new instance of this exception.
    * @param message reason for the exception.
    * @param cause nested exception that caused this one.
    */
   public TibQinInvalidMemberException(String message, Throwable cause) { 
      super(message, cause);
   }

   /**
    * Construct a new instance of this exception.
    * @param cause nested exception that caused this one.
    */
   public TibQinInvalidMemberException(Throwable cause) { 
      super(cause);
   }
}
