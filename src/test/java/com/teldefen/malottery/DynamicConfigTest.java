/*
 * Covers the dynamic config update that the app runs on launch and resume against a StubServer.
 * createServer is overridden so that a test can set _configFolder or _gatewayKey and then call
 * _restartServers. That replaces the base class's server with one that serves another config
 * folder or uses another key; with neither field set, the project's default server is used. Tests
 * read the model's environment info, the server's request log, the downloaded config file and the
 * menu labels to tell a successful, skipped, failed or gateway-less update apart.
 */
package com.teldefen.malottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teldefen.malottery.start.AppStart;
import com.teldefen.mdimobilelib.SgiMobileGatewayService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubserver.StubServer;

public class DynamicConfigTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Set by a test, which then restarts the servers: another config folder, another gateway key. */
    private File _configFolder;
    private String _gatewayKey;

    @Override
    protected StubServer createServer() throws Exception {
        // With both fields unset, this is the same server AppTestBase would use for the project.
        if (_gatewayKey == null && _configFolder == null) {
            return StubServer.forProject(new File("."));
        }
        // With either field set, each unset field falls back on its own: the key to the project
        // key, the folder to the project's config folder.
        String key = (_gatewayKey != null) ? _gatewayKey : StubServer.projectKey(new File("."));
        return new StubServer(StubServer.PORT, key, (_configFolder != null) ? _configFolder : new File("stubs/server/config"));
    }

    private void _restartServers() throws Exception {
        // The new server uses the same port, so the old one is stopped first to free it.
        server.stop();
        server = createServer();
        server.start();
    }

    /** Serves a copy of the stand-in config folder whose config.xml has one text replaced. */
    private void _serveConfigWith(String text, String replacement) throws Exception {
        Path source = Paths.get("stubs/server/config");
        // The folder lives in the TemporaryFolder, so it is removed after the test.
        _configFolder = folder.newFolder("config");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields the source folder first and then its contents, so each directory
            // is created before the files under it; the root resolves to the existing folder,
            // which REPLACE_EXISTING lets the copy overwrite while it is empty.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, _configFolder.toPath().resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path config = _configFolder.toPath().resolve("config.xml");
        // Replaces every occurrence of the text and writes the file back as UTF-8; if nothing
        // matches, the file stays unchanged.
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8").replace(text, replacement).getBytes("UTF-8"));
        // Restarts the servers so they serve the edited copy.
        _restartServers();
    }

    private String _info(String key) {
        return model().getEnvironmentInfo().get(key);
    }

    private long _count(String request) {
        // Counts exact matches of a request line such as GET /config/config.xml.
        return server.requests().stream().filter(r -> r.equals(request)).count();
    }

    @Test
    public void resumeFetchesTheConfigAndItsImagesAndRebuildsTheMenu() {
        launchUpdated();

        // The config and its images land in the same folder.
        assertTrue(downloadedConfig().isFile());
        assertTrue(new File(downloadedConfig().getParentFile(), "home.png").isFile());
        assertTrue(server.devices().containsValue("a1b2c3d4e5f60789"));
        assertEquals("SGI Gateway", _info("Config URI was retrieved from"));
        assertEquals("Idle (last update succeeded).", _info("Dynamic Config Status"));
        assertTrue(events().contains("DynamicConfig/Config Update Check Succeeded"));
        assertTrue(AppStart.menuLabels(activity).contains("Second Chance Drawings"));
    }

    @Test
    public void theMinimumIntervalHoldsOffTheNextUpdate() {
        launchUpdated();
        // Counted before the resume, so that only new fetches are compared.
        long configFetches = _count("GET /config/config.xml");

        // A resume within the minimum interval must not fetch the config again, and the gateway is
        // asked only once overall.
        activityController.pause().resume();
        AppStart.finishPage(activity);
        assertEquals(configFetches, _count("GET /config/config.xml"));
        assertEquals(1, _count("GET /gateway/uri"));
    }

    @Test
    public void anUnchangedConfigIsSkipped() {
        launchUpdated();
        List<String> before = server.requests();

        // Asks for the same config address again; exactly one extra request, the check, is made,
        // and the update is skipped because nothing changed.
        model().updateResources("http://127.0.0.1:18765/config/config.xml", model().getData().tags("domain"));
        AppStart.waitFor(() -> !model().isConfigUpdating());
        assertEquals("Idle (last check revealed no modifications, skipping update.)", _info("Dynamic Config Status"));
        assertEquals(before.size() + 1, server.requests().size());
    }

    @Test
    public void aFailedImageAbandonsTheUpdateAndKeepsTheCurrentConfig() throws Exception {
        // Points the images folder at a path the server lacks, so the image download fails.
        _serveConfigWith("/config/images</imagesFolderUri>", "/config/no-images</imagesFolderUri>");

        launch();
        AppStart.waitFor(() -> _info("Dynamic Config Status").startsWith("Idle (last update failed - Image download failed"));
        assertFalse(model().isConfigDataDownloaded());
        // Nothing is installed: there is no downloaded config, and the menu lacks the config's
        // items.
        assertFalse(downloadedConfig().exists());
        assertTrue(events().contains("DynamicConfig/Config Update Check Failed"));
        assertFalse(AppStart.menuLabels(activity).contains("Second Chance Drawings"));
    }

    @Test
    public void aConfigWhoseImagesAreAllSkippedIsInstalled() throws Exception {
        // With the icon empty there is no image to fetch, yet the update still succeeds.
        _serveConfigWith("<icon>menu/home.png</icon>", "<icon></icon>");
        launchUpdated();
        assertEquals("Idle (last update succeeded).", _info("Dynamic Config Status"));
    }

    @Test
    public void aHomePageOnAnotherHostIsLoadedAfterTheUpdate() throws Exception {
        // Serves the home page under the localhost name, so its host differs from the config's
        // host.
        _serveConfigWith("<homeUri>http://127.0.0.1:", "<homeUri>http://localhost:");
        launchUpdated();
        assertEquals("http://localhost:18765/site/home", loadedUrl());
    }

    @Test
    public void aGatewayThatForgotTheDeviceStillLeadsToTheCurrentConfigsUpdate() throws Exception {
        launchUpdated();
        _restartServers(); // this gateway knows no device
        relaunch();
        // Waits until the config has been fetched and the update has ended.
        AppStart.waitFor(() -> server.requests().contains("GET /config/config.xml") && !model().isConfigUpdating());
        assertTrue(server.requests().contains("GET /gateway/uri"));
    }

    @Test
    public void aFailingGatewayLeavesTheConfigUriOfTheCurrentConfig() throws Exception {
        // With a server built on a key other than the app's, no device is registered and the
        // config URI comes from the current config.
        _gatewayKey = "not-the-app's-key";
        _restartServers();

        launchUpdated();
        assertTrue(server.devices().isEmpty());
        assertEquals("Local (from current config xml)", _info("Config URI was retrieved from"));
        assertTrue(AppStart.menuLabels(activity).contains("Second Chance Drawings"));
    }

    @Test
    public void aDisabledGatewayLeavesTheConfigUriOfTheCurrentConfig() {
        launchUpdated();
        SgiMobileGatewayService gateway = new SgiMobileGatewayService(activity, model());
        // An empty settings map leaves the gateway disabled.
        gateway.configure(new HashMap<String, String>());

        gateway.getNativeShellConfigUri();
        assertEquals("Idle (Gateway is disabled.)", _info("Dynamic Config Status"));
        // The status is set while isConfigUpdating is still true; the wait lets the update end
        // before the test finishes.
        assertTrue(model().isConfigUpdating());
        AppStart.waitFor(() -> !model().isConfigUpdating());
    }
}
