/*
 * A checked exception that passes its message string unchanged to Exception's constructor.
 */
package com.prirolia.drm.exception;

public class NamoUnknownDRMVerException  extends Exception
{
	public NamoUnknownDRMVerException(String msg)
	{
		super(msg);
	}	
}
