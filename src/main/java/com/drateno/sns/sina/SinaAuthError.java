package com.drateno.sns.sina;

/**
 * An error answer of the Weibo client to a single sign-on.
 */
public class SinaAuthError extends Exception
{
  /**
   * Here the sign-on ran and was answered with an error.
   */
  public SinaAuthError(String message)
  {
    super(message);
  }
}
