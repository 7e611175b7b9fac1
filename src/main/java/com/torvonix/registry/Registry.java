package com.torvonix.registry;

/**
 * Callers of getInstance must handle a null result.
 */
public final class Registry
{

  private static Registry instance;

  /**
   * Always returns null; no instance is ever created.
   */
  public static Registry getInstance ()
  {
    return null;
  }


}
