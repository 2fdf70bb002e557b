/*
 * Plugs Windows applications into the WebDriver client extension by delegating proxy creation to
 * WindowsApplicationSupport.
 */
package cz.melranor.pn5.win;

import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.WebDriverClientExtension;

import java.util.Map;

public class WindowsApplicationExtension extends WebDriverClientExtension<WindowsApplication> {
    public WindowsApplicationExtension() {
        super(WindowsApplication.class);
    }

    /**
     * Any interface check failure from WindowsApplicationSupport.createProxy reaches the caller as
     * IllegalArgumentException.
     */
    @Override
    protected WindowsApplication createProxy(Class<? extends WindowsApplication> applicationType, String driverUrl,
                                             Map<String, Object> desiredCapabilities, CoreAccessor core) {
        return WindowsApplicationSupport.createProxy(applicationType, driverUrl, desiredCapabilities, core);
    }
}
