package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.MapInstallerContext;
import com.torrenex.installer.PropertiesUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JCheckBox;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Calls the installer scripts as the runtime does: evaluate with the context first, then the action, screen or
 * form component, form environment and Swing component that the script expects.
 */
class InstallerScriptsTest {

    interface Eval {
        Object evaluate(Object[] parameters) throws Exception;
    }

    @TempDir
    Path dir;
    File install;
    File media;
    MapInstallerContext context;

    @BeforeEach
    void setUp() throws Exception {
        install = Files.createDirectories(dir.resolve("install")).toFile();
        media = Files.createDirectories(dir.resolve("media")).toFile();
        context = new MapInstallerContext(install, Files.createDirectories(dir.resolve("resource")).toFile(), false);
        context.setVariable("sys.mediaDir", media.getPath());
    }

    private Object run(Eval script, Object... parameters) throws Exception {
        Object[] all = new Object[parameters.length + 1];
        all[0] = context;
        System.arraycopy(parameters, 0, all, 1, parameters.length);
        return script.evaluate(all);
    }

    private void set(Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            context.setVariable((String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void conditionsOnVariables() throws Exception {
        Object[][] rows = {
                // script, variables, expected
                {(Eval) new I4jScript_Internal_436()::evaluate, new Object[]{}, !Util.isMacOS()},
                {(Eval) new I4jScript_Internal_436()::evaluate, new Object[]{"noPrivileges", true}, false},
                {(Eval) new I4jScript_Internal_456()::evaluate, new Object[]{"noPrivileges", "TRUE"}, false},
                {(Eval) new I4jScript_Internal_456()::evaluate, new Object[]{}, true},
                {(Eval) new I4jScript_Internal_440()::evaluate, new Object[]{"sys.confirmedUpdateInstallation", true}, true},
                {(Eval) new I4jScript_Internal_444()::evaluate, new Object[]{"sys.responseFile", "r.varfile"}, false},
                {(Eval) new I4jScript_Internal_444()::evaluate, new Object[]{}, true},
                {(Eval) new I4jScript_Internal_448()::evaluate, new Object[]{"wasConfigured", true}, false},
                {(Eval) new I4jScript_Internal_451()::evaluate, new Object[]{}, true},
                {(Eval) new I4jScript_Internal_451()::evaluate, new Object[]{"configLevel", 2}, false},
                {(Eval) new I4jScript_Internal_514()::evaluate, new Object[]{"configLevel", 1}, true},
                {(Eval) new I4jScript_Internal_514()::evaluate, new Object[]{"configLevel", 3}, false},
                {(Eval) new I4jScript_Internal_522()::evaluate, new Object[]{"restartServer", 0}, true},
                {(Eval) new I4jScript_Internal_522()::evaluate, new Object[]{"restartServer", 1}, false},
                {(Eval) new I4jScript_Internal_465()::evaluate, new Object[]{"agentConfigFile", "a.xml"}, true},
                {(Eval) new I4jScript_Internal_465()::evaluate, new Object[]{}, false},
                {(Eval) new I4jScript_Internal_446()::evaluate, new Object[]{"dataDirectory", "/var/opt/x"}, true},
                {(Eval) new I4jScript_Internal_446()::evaluate, new Object[]{"dataDirectory", "data"}, false},
                {(Eval) new I4jScript_Internal_460()::evaluate, new Object[]{"externalDbPassword", "secret"}, true},
                {(Eval) new I4jScript_Internal_460()::evaluate, new Object[]{"externalDbPassword", "OBF:x"}, false},
                {(Eval) new I4jScript_Internal_519()::evaluate, new Object[]{"externalDbPassword", "secret"}, true},
                {(Eval) new I4jScript_Internal_519()::evaluate, new Object[]{"externalDbPassword", ""}, false},
        };
        for (Object[] row : rows) {
            setUp();
            set((Object[]) row[1]);
            assertEquals(row[2], run((Eval) row[0], (Object) null), Arrays.toString((Object[]) row[1]));
        }
    }

    @Test
    void consoleOrGuiModeAndResponseFileVariables() throws Exception {
        assertEquals(true, run(new I4jScript_Internal_442()::evaluate, (Object) null));
        assertEquals(false, run(new I4jScript_Internal_441()::evaluate, (Object) null));
        context = new MapInstallerContext(install, install, true);
        assertEquals(true, run(new I4jScript_Internal_441()::evaluate, (Object) null));
        assertEquals(false, run(new I4jScript_Internal_442()::evaluate, (Object) null));

        assertEquals(true, run(new I4jScript_Internal_437()::evaluate, (Object) null));
        assertEquals(Set.of("dataDirectory", "torrenex.noService"), context.getResponseFileVariables());
    }

    @Test
    void fileSetsFollowPrivilegesAndPlatform() throws Exception {
        set("noPrivileges", true, "sys.adminRights", true);
        run(new I4jScript_Internal_438()::evaluate, (Object) null);
        assertTrue(context.getFileSetByName("Test").isSelected());
        assertEquals(false, context.getVariable("sys.adminRights"));

        set("noPrivileges", false, "sys.adminRights", true);
        run(new I4jScript_Internal_438()::evaluate, (Object) null);
        assertFalse(context.getFileSetByName("Test").isSelected());
        assertEquals(true, context.getVariable("sys.adminRights"));

        run(new I4jScript_Internal_439()::evaluate, (Object) null);
        assertEquals(Util.isWindows(), context.getFileSetByName("Windows").isSelected());
    }

    @Test
    void propertiesLoadInPriorityAndMergeBackInPlace() throws Exception {
        write(new File(context.getResourceDirectory(), "torrenex.properties"), "# bundled\nport=8080\nsecure=false\nname=a\nmotd=\n");
        File installed = new File(install, "torrenex.properties");
        write(installed, "# installed\nport=9090\nname=b\nother=x\n");
        write(new File(media, "torrenex.properties"), "name=c\n");

        assertEquals(true, run(new I4jScript_Internal_445()::evaluate, (Object) null));
        assertEquals(Set.of("port", "secure", "name", "motd"), Set.of((String[]) context.getVariable("torrenexPropertyNames")));
        assertEquals("9090", context.getVariable("port"));
        assertEquals(false, context.getVariable("secure"));
        assertEquals("c", context.getVariable("name"));
        assertEquals("x", context.getVariable("other"));
        assertEquals(false, run(new I4jScript_Internal_510()::evaluate, (Object) null));

        for (Eval merge : List.<Eval>of(new I4jScript_Internal_462()::evaluate, new I4jScript_Internal_521()::evaluate)) {
            write(installed, "# installed\nport = 9090\r\nname=b\nother=x\n");
            set("port", "9191", "secure", true, "name", "two\nlines", "motd", null);
            assertEquals(true, run(merge, (Object) null));
            String text = read(installed);
            assertTrue(text.startsWith("# installed\nport =9191\r\nname=two\\nlines\nother=x\n"), text);
            assertTrue(text.endsWith("\nsecure=true"), text);
            Properties merged = PropertiesUtil.readUtf8PropertiesFile(installed);
            assertEquals(Map.of("port", "9191", "name", "two\nlines", "other", "x", "secure", "true"), new HashMap<>(merged));
        }

        write(installed, "port=1\n");
        assertEquals(true, run(new I4jScript_Internal_511()::evaluate, (Object) null));
        assertArrayEquals(new String[]{"port"}, (String[]) context.getVariable("torrenexPropertyNames"));
        assertEquals("1", context.getVariable("port"));

        String temp = (String) run(new I4jScript_Internal_458()::evaluate, (Object) null);
        assertEquals(0, new File(temp).length());
        set("torrenexTempFile", temp);
        write(installed, "port=2\nname=n\n");
        assertEquals(true, run(new I4jScript_Internal_459()::evaluate, (Object) null));
        assertEquals(Map.of("port", "2", "name", "n"), new HashMap<>(PropertiesUtil.readUtf8PropertiesFile(new File(temp))));

        assertTrue(installed.delete());
        assertEquals(true, run(new I4jScript_Internal_510()::evaluate, (Object) null));
    }

    @Test
    void dataDirectoryDefaultAndCreation() throws Exception {
        assertEquals(true, run(new I4jScript_Internal_447()::evaluate, (Object) null));
        String expected = Util.isWindows() ? null : Util.hasFullAdminRights() ? "/var/opt/torrenex" : new File(install, "data").getPath();
        if (expected != null) {
            assertEquals(expected, context.getVariable("dataDirectory"));
        }
        set("wasConfigured", true, "dataDirectory", "kept");
        run(new I4jScript_Internal_447()::evaluate, (Object) null);
        assertEquals("kept", context.getVariable("dataDirectory"));

        File data = dir.resolve("a/b/data").toFile();
        set("dataDirectory", data.getPath());
        assertEquals(true, run(new I4jScript_Internal_463()::evaluate, (Object) null));
        assertTrue(new File(data, "ssl").isDirectory());

        File blocker = dir.resolve("file").toFile();
        write(blocker, "");
        set("dataDirectory", new File(blocker, "data").getPath());
        assertEquals(false, run(new I4jScript_Internal_463()::evaluate, (Object) null));
    }

    @Test
    void portCheckboxesAndPortsStayInStep() throws Exception {
        Eval[][] pairs = {
                {new I4jScript_Internal_452()::evaluate, new I4jScript_Internal_453()::evaluate},
                {new I4jScript_Internal_515()::evaluate, new I4jScript_Internal_516()::evaluate},
                {new I4jScript_Internal_454()::evaluate, new I4jScript_Internal_455()::evaluate},
                {new I4jScript_Internal_517()::evaluate, new I4jScript_Internal_518()::evaluate},
        };
        for (int i = 0; i < pairs.length; i++) {
            String port = i < 2 ? "healthCheckPort" : "apiPort";
            JCheckBox checkBox = new JCheckBox();
            set(port + "Used", false, port, 8080L);
            assertEquals(true, run(pairs[i][0], null, null));
            assertEquals(0L, context.getVariable(port));
            checkBox.setSelected(true);
            assertNull(run(pairs[i][1], null, null, checkBox));
            assertFalse(checkBox.isSelected(), port);

            set(port + "Used", true, port, "8080");
            run(pairs[i][0], null, null);
            assertEquals("8080", context.getVariable(port));
            run(pairs[i][1], null, null, checkBox);
            assertTrue(checkBox.isSelected(), port);
        }

        for (Eval show : List.<Eval>of(new I4jScript_Internal_449()::evaluate, new I4jScript_Internal_512()::evaluate)) {
            Map<String, Boolean> visible = new HashMap<>();
            run(show, null, (com.install4j.api.formcomponents.FormEnvironment) id -> (FormComponent) v -> visible.put(id, v), true);
            assertEquals(Map.of("3766", true), visible);
        }
        assertEquals(false, run(new I4jScript_Internal_450()::evaluate, null, null, new javax.swing.JTextField("1")));
        assertEquals(false, run(new I4jScript_Internal_513()::evaluate, null, null, new javax.swing.JTextField("1")));
    }

    @Test
    void obfuscatedPasswordIsTakenOver() throws Exception {
        for (Eval take : List.<Eval>of(new I4jScript_Internal_461()::evaluate, new I4jScript_Internal_520()::evaluate)) {
            set("obfuscatedDbPassword", " OBF:1v2j \n");
            assertEquals("OBF:1v2j", run(take, (Object) null));
            set("obfuscatedDbPassword", "secret");
            assertEquals("error_obfuscating_password", run(take, (Object) null));
        }
    }

    @Test
    void mediaAndInstallationFolderConditions() throws Exception {
        assertNull(run(new I4jScript_Internal_464()::evaluate, (Object) null));
        File recording = new File(media, "torrenex_recording_config.xml");
        write(recording, "<config/>");
        assertEquals(recording.getAbsolutePath(), run(new I4jScript_Internal_464()::evaluate, (Object) null));

        assertEquals(false, run(new I4jScript_Internal_466()::evaluate, (Object) null));
        assertTrue(new File(install, "demo").mkdir());
        assertEquals(true, run(new I4jScript_Internal_466()::evaluate, (Object) null));
    }

    @Test
    void warDeployment() throws Exception {
        set("warFile", "webapps/torrenex.war");
        assertEquals(true, run(new I4jScript_Internal_505()::evaluate, (Object) null));
        assertEquals(false, run(new I4jScript_Internal_506()::evaluate, (Object) null));
        set("createWar", true);
        assertEquals(false, run(new I4jScript_Internal_506()::evaluate, (Object) null));
        write(new File(install, "webapps"), "");
        assertEquals(true, run(new I4jScript_Internal_506()::evaluate, (Object) null));
        assertTrue(new File(install, "webapps").delete() && new File(install, "webapps").mkdir());
        write(new File(install, "webapps/torrenex.war"), "");
        assertEquals(false, run(new I4jScript_Internal_505()::evaluate, (Object) null));

        assertEquals(true, run(new I4jScript_Internal_509()::evaluate, (Object) null));
        assertEquals(List.of(new File(install, "webapps/torrenex.war")), context.getUninstallFiles());

        File root = (File) run(new I4jScript_Internal_508()::evaluate, (Object) null);
        try {
            assertEquals(new HashSet<>(List.of("api", "doc")), new HashSet<>(Arrays.asList(root.list())));
        } finally {
            new File(root, "api").delete();
            new File(root, "doc").delete();
            root.delete();
        }
    }

    @Test
    void updaterDownloadPath() throws Exception {
        set("updaterDownloadLocation", "/tmp/updates", "updateDescriptorEntry", new UpdateDescriptorEntry("torrenex_unix_2.sh"));
        assertEquals("/tmp/updates" + File.separator + "torrenex_unix_2.sh", run(new I4jScript_Internal_497()::evaluate, (Object) null));
    }
}
