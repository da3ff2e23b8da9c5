/*
 * A checked exception that holds just a message, with no cause or extra fields.
 */
package com.prirolia.drm.exception;

public class NamoUnknownDRMTypeException extends Exception
{
	public NamoUnknownDRMTypeException(String msg)
	{
		super(msg);
	}
}
