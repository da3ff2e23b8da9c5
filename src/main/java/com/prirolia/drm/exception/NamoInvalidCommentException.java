/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.prirolia.drm.exception;

public class NamoInvalidCommentException  extends Exception
{
	public NamoInvalidCommentException(String msg)
	{
		super(msg);
	}	
}
