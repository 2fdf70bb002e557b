package cz.melranor.pn5.win.winappdriver.patched;

import io.appium.java_client.windows.WindowsDriver;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.HttpCommandExecutor;

/**
 * WindowsDriver that starts its session through the given executor (a WinAppDriverCommandExecutor).
 */
public class WinAppWindowsDriver extends WindowsDriver {

    public WinAppWindowsDriver(HttpCommandExecutor executor, Capabilities capabilities) {
        super(executor, capabilities);
    }
}
