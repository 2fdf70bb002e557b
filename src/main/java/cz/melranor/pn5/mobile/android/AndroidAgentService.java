/*
 * Serves mobile agent requests by creating Android agents from the supplied capabilities and farm
 * URL.
 */
package cz.melranor.pn5.mobile.android;

import cz.melranor.pn5.mobile.MobileAgent;
import cz.melranor.pn5.mobile.MobileAgentService;

import java.util.Map;

public class AndroidAgentService implements MobileAgentService {

    @Override
    public MobileAgent getRemoteAgent(Map<String, Object> capabilities, String farmUrl) {
        // Each call returns a new instance; nothing is cached or reused.
        return new AndroidAgent(capabilities, farmUrl);
    }
}
