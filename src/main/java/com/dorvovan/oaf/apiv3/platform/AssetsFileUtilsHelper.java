package com.dorvovan.oaf.apiv3.platform;

import android.content.Context;

import com.dorvovan.common.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files from the app's assets to the terminal's file system.
 */
public class AssetsFileUtilsHelper {

    /**
     * Copies the asset to dstPath, replacing any file there. The folder must exist.
     *
     * @return true when the whole file was written
     */
    public boolean assetsFileToDesDir(Context context, String assetFileName, String dstPath) {
        if (context == null) {
            LogUtils.error("assetsFileToDesDir context is null");
            return false;
        }
        try (InputStream in = context.getAssets().open(assetFileName);
             OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtils.error("assetsFileToDesDir {} -> {} error:{}", assetFileName, dstPath, e.toString());
            return false;
        }
    }

    /** @return true when the file is gone afterwards */
    public boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }
}
