/*
 * Defines an exception that passes the fixed error code ErrorCode.missingFitnessPoolParameter to
 * its KanahaApplicationException superclass. It takes no message or cause, so handlers tell it
 * apart by its type or that code.
 */
package com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

public class MissingFitnessPoolParameter extends KanahaApplicationException {

   /**
    * Takes no arguments, so every instance carries the same code.
    */
   public MissingFitnessPoolParameter() {
      super(ErrorCode.missingFitnessPoolParameter);
   }

   public static final String IBM_COPYRIGHT = 
   	  "Licensed Materials - Property of Example Corp"+//$NON-NLS-1$
   	  "\n5724-F75"+//$NON-NLS-1$
	  "\n(C) Copyright Example Corp.  2003"+//$NON-NLS-1$
	  "\nAll Rights Reserved"+//$NON-NLS-1$
	  "\nUS Government Users Restricted Rights -"+//$NON-NLS-1$
	  "Use, duplication or \ndisclosure restricted by GSA ADP Schedule"+//$NON-NLS-1$
	  " Contract with Example Corp.";//$NON-NLS-1$
}
