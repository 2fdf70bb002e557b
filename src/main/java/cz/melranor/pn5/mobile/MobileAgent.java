/*
 * Adds option selection to SelenideAgent: options are chosen by index, by visible text or by
 * value, each time with a selector, a Lookup strategy and a timeout.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.core.Lookup;
import cz.melranor.pn5.selenide.SelenideAgent;

public interface MobileAgent extends SelenideAgent {

  void selectOption(String selector, Lookup by, int timeout, int... optionIndexes);
  void selectOption(String selector, Lookup by, int timeout, String... optionTexts);
  void selectOptionByValue(String selector, Lookup by, int timeout, String... optionValues);

}
