package cz.melranor.pn5.mobile;

/**
 * Provides client code with access to {@link MobileAgent} instance
 *
 * @see cz.melranor.pn5.mobile.MobileApplicationSupport MobileApplicationSupport
 * @see cz.melranor.pn5.mobile.MobileSupport MobileSupport
 *
 */
public interface MobileAgentAccessor {

  /**
   * MobileApplicationSupport returns null here until a session has been started.
   */
  MobileAgent getAgent();

}
