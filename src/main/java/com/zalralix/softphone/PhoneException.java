/*
 * A checked exception that carries only a message and no cause.
 */
package com.zalralix.softphone;

/**
 * Thrown by PhoneManager when a call cannot be placed.
 */
public class PhoneException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PhoneException(String message)
	{
		super(message);
	}
}
