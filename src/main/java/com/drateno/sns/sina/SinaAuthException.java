package com.drateno.sns.sina;

/**
 * A single sign-on that could not be run at all.
 */
public class SinaAuthException extends Exception
{
  /**
   * This goes to onException, not onError, of SinaAuthListener.
   */
  public SinaAuthException(String message)
  {
    super(message);
  }
}
