/*
 * Wraps one Selenide driver to run XPath-located visibility checks, clicks and text reads for the
 * WebSupport interface.
 */
package cz.melranor.pn5.web.selenide;

import com.codeborne.selenide.Condition;
import com.codeborne.selenide.SelenideDriver;
import com.codeborne.selenide.ex.UIAssertionError;

import cz.melranor.pn5.web.WebSupport;

import org.openqa.selenium.By;

public class SelenideWebSupport implements WebSupport {

  private final SelenideDriver selenide;

  public SelenideWebSupport(SelenideDriver selenide) {
    this.selenide = selenide;
  }

  @Override
  public SelenideDriver getDriver() {
    return selenide;
  }

  @Override
  public boolean isElementVisible(String xpath) {
    try {
      // Waits up to 1000 ms for the element to become visible; a timeout throws UIAssertionError,
      // which becomes false instead of failing the caller.
      return selenide.$(By.xpath(xpath))
          .waitWhile(Condition.not(Condition.visible), 1000).is(Condition.visible);
    } catch (UIAssertionError e) {
      return false;
    }
  }

  @Override
  public void click(String xpath) {
    selenide.$(By.xpath(xpath)).click();
  }

  @Override
  public String getValue(String xpath) {
    // Returns the element's rendered text.
    return selenide.$(By.xpath(xpath)).getText();
  }
}
