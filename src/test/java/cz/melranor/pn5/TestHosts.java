package cz.melranor.pn5;

import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.ConfigFactory;

import farm.Farm;

import jira.JiraServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Starts the farm stand-in and a server of the test pages (src/test/resources/pages) on free
 * loopback ports before any test, and gives their URLs to config.conf as the system properties
 * webdriver.farm.url and pages.url. It also picks free ports for the farm's mock listeners, as
 * jamulator.port and emulator.port. Its main runs the main of each named class between starting
 * and stopping them.
 * Starts the farm stand-in, a server of the test pages (src/test/resources/pages) and the Jira +
 * TestFlo stand-in on free loopback ports before any test, and gives their URLs to config.conf as
 * the system properties webdriver.farm.url, pages.url and jira.server.
 */
public class TestHosts implements LauncherSessionListener {

    private static Farm farm;
    private static HttpServer pages;
    private static JiraServer jira;

    public static void main(String... mainClasses) throws Exception {
        TestHosts hosts = new TestHosts();
        hosts.launcherSessionOpened(null);
        try {
            for (String mainClass : mainClasses) {
                Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            }
        } finally {
            hosts.launcherSessionClosed(null);
        }
    }

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            farm = Farm.start();
            pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            pages.createContext("/", exchange -> {
                try (InputStream page = TestHosts.class.getResourceAsStream("/pages" + exchange.getRequestURI().getPath())) {
                    byte[] body = page == null ? new byte[0] : page.readAllBytes();
                    String path = exchange.getRequestURI().getPath();
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain");
                    exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            pages.start();
            jira = JiraServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("webdriver.farm.url", farm.url());
        System.setProperty("pages.url", "http://127.0.0.1:" + pages.getAddress().getPort());
        System.setProperty("jamulator.port", freePort());
        System.setProperty("emulator.port", freePort());
        System.setProperty("jira.server", jira.url());
        ConfigFactory.invalidateCaches();
    }

    private static String freePort() {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return String.valueOf(socket.getLocalPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        pages.stop(0);
        jira.stop();
        farm.stop();
    }
}
