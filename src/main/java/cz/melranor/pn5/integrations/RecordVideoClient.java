package cz.melranor.pn5.integrations;

import cz.melranor.pn5.config.Config;

import io.appium.java_client.ExecutesMethod;
import io.appium.java_client.MobileCommand;

import org.openqa.selenium.WebDriver;

/**
 * Screen recording of an Appium session, started when the config asks for it.
 */
public final class RecordVideoClient {

    /**
     * Config key (boolean, default false) that turns the recording on.
     */
    public static final String RECORD_VIDEO_KEY = "pn5.video.record";

    private RecordVideoClient() {}

    /**
     * Asks the Appium server to start recording the screen of the driver's session; does nothing
     * unless the config key is true.
     */
    public static void startRecording(WebDriver driver, Config config) {
        if (config.getOrDefault(RECORD_VIDEO_KEY, false)) {
            ((ExecutesMethod) driver).execute(MobileCommand.START_RECORDING_SCREEN);
        }
    }
}
