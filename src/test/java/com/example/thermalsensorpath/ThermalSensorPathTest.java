/*
 * Checks how ThermalSensorPath sorts thermal zone folders into CPU and GPU path lists and a single
 * battery path. It looks at each zone's type file and checks that the zone has a temp file. These
 * results are kept in shared static holders that persist between tests, so each test clears them
 * first. One test reads the real /sys folders of the host machine; the other builds fake zone
 * folders in a temporary folder.
 */
package com.example.thermalsensorpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The thermal plug-in sorts thermal zones into CPU, GPU and battery sensor paths.
 */
public class ThermalSensorPathTest {

    /**
     * A fresh temporary folder is created for each test and deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The fixed /sys paths of this machine: every path found is a zone's temp file. */
    @Test
    public void initialSensorInfoReadsThisMachine() {
        clear();
        // With neither /sys folder listable, as on a non-Linux host, the initial sensor info is
        // expected to be null.
        boolean listable = new File("/sys/class/thermal/").listFiles() != null
                || new File("/sys/devices/virtual/thermal/").listFiles() != null;
        String[] info = ThermalSensorPath.initialSensorInfo();
        if (!listable) {
            assertNull(info);
            return;
        }
        // There are three parts, each a comma-separated list of paths; an empty part means no
        // path.
        assertEquals(3, info.length);
        List<String> paths = new ArrayList<>();
        for (String part : info) {
            paths.addAll(part.isEmpty() ? List.of() : Arrays.asList(part.split(",")));
        }
        for (String path : paths) {
            // Every path must be an existing temp file directly inside a thermal_zone folder.
            assertTrue(path, path.matches("/sys/.*thermal/thermal_zone[^/]*/temp") && new File(path).exists());
        }
    }

    /** Old naming rule; a zone without a temp file or type is skipped; the last battery wins. */
    @Test
    public void zonesAreSortedByType() throws Exception {
        clear();
        // Each row is a type and temp content; empty means that file is not written. Here
        // cpu-0-usr and cluster1 count as CPU, gpu and gpu-usr-1 count as GPU, gpu-step and modem
        // are ignored, and cpu-1-usr and the untyped zone are skipped.
        String[][] zones = {{"cpu-0-usr", "t"}, {"cluster1", "t"}, {"gpu", "t"}, {"gpu-usr-1", "t"}, {"gpu-step", "t"},
                {"battery", "t"}, {"Battery-2", "t"}, {"cpu-1-usr", ""}, {"", "t"}, {"modem", "t"}};
        List<String> dirs = new ArrayList<>();
        for (int i = 0; i < zones.length; i++) {
            File zone = tmp.newFolder("thermal_zone" + i);
            if (!zones[i][0].isEmpty()) {
                // The type is written with a trailing newline, as /sys files have.
                Files.writeString(new File(zone, "type").toPath(), zones[i][0] + "\n");
            }
            if (!zones[i][1].isEmpty()) {
                Files.writeString(new File(zone, "temp").toPath(), "41000");
            }
            ThermalSensorPath.processSensorPath(zone);
            // The expected path is recorded even for skipped zones, so list indexes match the rows
            // above.
            dirs.add(new File(zone, "temp").getPath());
        }
        assertEquals(List.of(dirs.get(0), dirs.get(1)), ThermalSensorPath.CPUSensorPath.get());
        assertEquals(List.of(dirs.get(2), dirs.get(3)), ThermalSensorPath.GPUSensorPath.get());
        // The battery holds one path, so Battery-2 at index 6 replaces battery at index 5; the
        // match ignores letter case.
        assertEquals(dirs.get(6), ThermalSensorPath.BatterySensorPath.get());
    }

    private static void clear() {
        ThermalSensorPath.CPUSensorPath.get().clear();
        ThermalSensorPath.GPUSensorPath.get().clear();
        ThermalSensorPath.BatterySensorPath.set("");
    }
}
