/*
 * Finds temperature files of thermal zones under /sys/class/thermal, or
 * /sys/devices/virtual/thermal when the first cannot be listed, and sorts them into CPU, GPU and
 * battery paths held in static AtomicReferences. Each zone's type is matched by substring rules,
 * and names containing sensor are matched against cpu and gpu filters that getSensorInfo parses
 * once from msm_thermal. The path lists are only appended to, so a second scan adds to what
 * earlier scans found.
 */
package com.example.thermalsensorpath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class ThermalSensorPath {
    static AtomicReference<Integer> batteryTemperature = new AtomicReference<>(0);
    static AtomicReference<ArrayList<String>> CPUSensorPath = new AtomicReference<>(new ArrayList<>());
    static AtomicReference<ArrayList<String>> GPUSensorPath = new AtomicReference<>(new ArrayList<>());
    static AtomicReference<String> BatterySensorPath = new AtomicReference<>("");

    private static String cachedSensorInfo;
    private static String cpuFilter;
    private static String gpuFilter;

    public static String[] initialSensorInfo() {
        File thermalDir = new File("/sys/class/thermal/");

        File[] fileTree = thermalDir.listFiles();
        if (fileTree == null) {
            fileTree = new File("/sys/devices/virtual/thermal/").listFiles();
        }

        // Sometimes this info is missing.
        if (fileTree == null) {
            // Null, not an empty array, means neither directory could be listed.
            return null;
        }

        Arrays.stream(fileTree)
                .filter(f -> (f.isDirectory() && (f.getName().startsWith("thermal_zone"))))
                .forEach(x -> processSensorPath(x));

        // Result is {cpu paths joined by commas, gpu paths joined by commas, battery path}, each
        // empty when nothing matched.
        return new String[]{String.join(",", CPUSensorPath.get()), String.join(",", GPUSensorPath.get()), BatterySensorPath.get()};
    }

    public static void  processSensorPath(File zoneDir) {

        File typeFile = new File(zoneDir, "type");

        if (!typeFile.exists()) {
            return;
        }

        // getSensorInfo sets all three fields to non-null values, so this parse runs once per
        // process.
        if (cachedSensorInfo == null || cpuFilter == null || gpuFilter == null) {
            getSensorInfo();
        }

        try {
            // Trim drops the trailing newline. Branch order settles overlaps, and && binds tighter
            // than ||: cpu with usr, or any cluster, is CPU; battery next; then gpu with usr, or
            // gpu with no hyphen, so gpu-step falls through.
            String sensorType = new String(Files.readAllBytes(typeFile.toPath())).trim();

            // Get path by old rule
            if (sensorType.contains("cpu") && sensorType.contains("usr") || sensorType.contains("cluster")) {
                // CPU thermal

                File tempFile = new File(zoneDir, "temp");
                if (!tempFile.exists()) {
                    return;
                }
                CPUSensorPath.get().add(tempFile.getPath());
            } else if (sensorType.contains("battery") || sensorType.contains("Battery")) {
                // Battery thermal
                File tempFile = new File(zoneDir, "temp");
                if (!tempFile.exists()) {
                    return;
                }
                // Only one battery path is kept; a later battery zone overwrites an earlier one.
                BatterySensorPath.set(tempFile.getPath());
            } else if (sensorType.contains("gpu") && sensorType.contains("usr") || sensorType.contains("gpu") && !sensorType.contains("-")) {
                // GPU thermal

                File tempFile = new File(zoneDir, "temp");
                if (!tempFile.exists()) {
                    return;
                }
                GPUSensorPath.get().add(tempFile.getPath());
            } else if (sensorType.contains("sensor")) {
                // New rule, the sensor info is available.
                if (gpuFilter.contains("," + sensorType + ",")) {
                    // GPU temp detected
                    File tempFile = new File(zoneDir, "temp");
                    // A sensor type such as sensor7 is wrapped as ,sensor7, and looked up in
                    // gpuFilter before cpuFilter; names in neither are ignored.
                    if (!tempFile.exists()) {
                        return;
                    }
                    GPUSensorPath.get().add(tempFile.getPath());

                } else if (cpuFilter.contains("," + sensorType + ",")) {
                    File tempFile = new File(zoneDir, "temp");
                    if (!tempFile.exists()) {
                        return;
                    }
                    CPUSensorPath.get().add(tempFile.getPath());

                }

            }

        } catch (IOException e) {
            // A read failure skips only this zone; the stream goes on with the rest.
            e.printStackTrace();
        }

    }

    public static void getSensorInfo() {
        StringBuilder sensorInfo = new StringBuilder();
        try {
            // Get cpu and gpu sensors
            File file = new File("/sys/module/msm_thermal/sensor_info");
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                // Only the first line is read; an empty file gives a null line, appended as the
                // text null, which has no sensor token and adds nothing.
                sensorInfo.append(reader.readLine());
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Collect the sensor names that belong to the cpu and to the gpu, each followed by a comma,
        // so a zone matches only its whole name (sensor1 is not found in sensor10).
        StringBuilder cpuList = new StringBuilder("x,");
        // Both lists start with "x," so they are never empty before the contains checks.
        StringBuilder gpuList = new StringBuilder("x,");
        // The x joins the last token with no space, e.g. a:sensor7:gpu becomes a:sensor7:gpux,
        // which still passes the contains checks.
        sensorInfo.append("x");
        String sensorInfoText = sensorInfo.toString();
        String[] infoSet = sensorInfoText.split(" ");
        for (String info : infoSet) {
            // Skip all the sensor info if the info is incorrect
            if (!info.contains("sensor")) {
                continue;
            }
            String [] fields = info.split(":");
            // Tokens need at least three colon fields, like a:sensor7:cpu; the second is the name,
            // and a third naming both cpu and gpu counts as cpu.
            if (fields.length > 2 && fields[2].contains("cpu")) {
                cpuList.append(fields[1]).append(",");
            } else if (fields.length > 2 && fields[2].contains("gpu")) {
                gpuList.append(fields[1]).append(",");
            }
        }
        cpuFilter = cpuList.toString();
        gpuFilter = gpuList.toString();
        cachedSensorInfo = sensorInfoText;

    }

}
