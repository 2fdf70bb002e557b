/*
 * Registers SftpClient as an extension client type and builds instances through
 * RemoteSftpClient.createProxy, which rejects types that are not interfaces or do not extend
 * SftpClient.
 */
package cz.melranor.pn5.webdriver.client;

import cz.melranor.pn5.core.Core;
import cz.melranor.pn5.core.webdriver.WebDriverClientExtension;

import java.util.Map;

public class SftpClientExtension extends WebDriverClientExtension<SftpClient> {

    public SftpClientExtension() {
        super(SftpClient.class);
    }

    @Override
    protected SftpClient createProxy(Class<? extends SftpClient> type, Map<String, Object> capabilities, Core core) {
        return RemoteSftpClient.createProxy(type, capabilities, core);
    }
}
