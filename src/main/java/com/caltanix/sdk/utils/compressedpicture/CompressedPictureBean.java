package com.caltanix.sdk.utils.compressedpicture;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 图片压缩参数
 */
public class CompressedPictureBean {

    /**
     * MassCompression lowers the JPEG quality only; SizeCompression scales only;
     * MassCompressionFirst lowers the quality and scales only if that is not enough;
     * SizeCompressionFirst scales and then lowers the quality.
     */
    public enum CompressionMode {
        /**
         * Gson writes the constant's name, so renaming a constant changes the JSON.
         */
        MassCompression, SizeCompression, MassCompressionFirst, SizeCompressionFirst
    }

    /**
     * The picture to compress.
     */
    public String path;

    /**
     * Output path relative to the app's files folder; empty gives CGSDKZipImages/<name>.jpg.
     */
    public String destPath;

    public CompressionMode compressionModeEnum;

    /**
     * Factor for width and height in the scaling modes, e.g. 0.5 halves both.
     */
    public float compressSizeProportion;

    /**
     * Size table in kb: a file of up to key kb is compressed to at most value kb.
     */
    public HashMap<Integer, Integer> compressMemorySize = new HashMap<>();

    public String toJsonString() {
        // Gson writes the Integer keys of compressMemorySize as JSON strings, e.g. {"500":100}.
        return new Gson().toJson(this);
    }
}
