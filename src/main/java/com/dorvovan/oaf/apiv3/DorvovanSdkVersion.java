/*
 * Supplies a fixed SDK version string and keeps a list of package-name and SDK-version records in
 * a JSON file at a fixed path. writeSdkInfo first loads the current list through getInfosList,
 * replaces any record with the same package name, appends the new one, then recreates the file and
 * writes the whole list back. getInfosList parses the file into SmartSDKInfo records, returning
 * null when the file is absent or reading fails. SmartSDKInfo is the plain mutable record both
 * directions share.
 */
package com.dorvovan.oaf.apiv3;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dorvovan.common.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class DorvovanSdkVersion {
    private static final String SdkVersion = "3.08.014";

    String getSdkVersion() {
        return SdkVersion;
    }

    /**
     * Record of one package; writeSdkInfo requires pName and sVersion, while rfu1 and rfu2 are
     * optional and written only when non-empty.
     */
    static class SmartSDKInfo {
        private String pName;
        private String sVersion;
        private String rfu1;
        private String rfu2;

        public String getpName() {
            return pName;
        }

        public void setpName(String pName) {
            this.pName = pName;
        }

        public String getsVersion() {
            return sVersion;
        }

        public void setsVersion(String sVersion) {
            this.sVersion = sVersion;
        }

        public String getRfu1() {
            return rfu1;
        }

        public void setRfu1(String rfu1) {
            this.rfu1 = rfu1;
        }

        public String getRfu2() {
            return rfu2;
        }

        public void setRfu2(String rfu2) {
            this.rfu2 = rfu2;
        }
    }

    /**
     * DorvovanPackageUtil is an inner, non-static class, so each instance is created from and
     * bound to a DorvovanSdkVersion instance.
     */
    DorvovanPackageUtil getDorvovanPackageUtil() {
        return new DorvovanPackageUtil();
    }

    class DorvovanPackageUtil {
        /**
         * The single file that both getInfosList reads and writeSdkInfo overwrites in full.
         */
        private String path = "/private/config/DorvovanSmartSDKInfo.txt";
        /**
         * Key names used in the JSON; reader and writer share them, so renaming one changes the
         * file format in both directions.
         */
        private final String SmartSDKInfo = "SmartSDKInfo";
        private final String pName = "packageName";
        private final String sVersion = "sdkVersion";
        private final String rfu1 = "rfu1";
        private final String rfu2 = "rfu2";

        /**
         * 写入信息
         */
        void writeSdkInfo(SmartSDKInfo info) {
            // Null input or a missing package name or version is rejected before anything is read
            // or written.
            if (info == null || TextUtils.isEmpty(info.getpName()) || TextUtils.isEmpty(info.getsVersion())) {
                LogUtils.error("parameter error");
                return;
            }
            // 先读取文件信息 ,存在先删除
            List<SmartSDKInfo> infoList = getInfosList();

            // infoList 为空情况 ||package更新更新
            if (null == infoList || infoList.size() == 0) {
                infoList = new ArrayList<>();
            } else {
                // Only the first record with a matching package name is removed; the break also
                // keeps the for-each from continuing over a list it just modified, which would
                // throw ConcurrentModificationException.
                for (SmartSDKInfo temp : infoList) {
                    if (temp.getpName().equals(info.getpName())) {
                        infoList.remove(temp);
                        break;
                    }
                }
            }
            // 添加新对象
            infoList.add(info);
            LogUtils.debug("info list size:{}", infoList.size());
            // 写入新对象
            try {
                LogUtils.debug("path:{}", path);
                File file = new File(path);
                // Both branches end with a newly created, empty file readable, writable and
                // executable by all users; delete and recreate discard the old contents before the
                // list is written.
                if (file.exists()) {
                    LogUtils.debug("file delete:{}", file.delete());
                    boolean creteSuccess = file.createNewFile();
                    file.setExecutable(true, false);
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                    LogUtils.debug("file create:{}", creteSuccess);
                } else {
                    boolean creteSuccess = file.createNewFile();
                    file.setExecutable(true, false);
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                    LogUtils.debug("file create2:{}", creteSuccess);
                }

                // Every exception from here to flush is logged. A failed write can still leave the
                // freshly created file empty or partial.
                try (FileOutputStream os = new FileOutputStream(file);
                     JsonWriter writer = new JsonWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
                    // Produces, for example,
                    // {"SmartSDKInfo":[{"packageName":"a.b","sdkVersion":"1.0"}]}, one object per
                    // record in list order.
                    writer.beginObject();
                    writer.name(SmartSDKInfo);
                    writer.beginArray();
                    for (int i = 0; i < infoList.size(); i++) {
                        writer.beginObject();
                        SmartSDKInfo temp = infoList.get(i);
                        writer.name(pName).value(temp.getpName());
                        writer.name(sVersion).value(temp.getsVersion());
                        // Null or empty rfu values are omitted rather than written as empty
                        // strings, so a later read leaves those fields null.
                        if (!TextUtils.isEmpty(temp.getRfu1())) {
                            writer.name(rfu1).value(temp.getRfu1());
                        }
                        if (!TextUtils.isEmpty(temp.getRfu2())) {
                            writer.name(rfu2).value(temp.getRfu2());
                        }
                        writer.endObject();
                    }
                    writer.endArray();

                    writer.endObject();
                    writer.flush();
                }

            } catch (Exception e) {
                LogUtils.error("write error", e);
            }

        }

        /**
         * 读取文件信息
         */
        List<SmartSDKInfo> getInfosList() {
            // Returns null when the file is missing or any exception occurs, and an empty list
            // when the top-level object has no SmartSDKInfo key; writeSdkInfo treats null as an
            // empty list, so an unreadable file is replaced by a list holding only the new record.
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }

            List<SmartSDKInfo> sdkInfoList = null;
            try (InputStream is = new FileInputStream(file)) {
                //读取文件
                // Read the entire resource into a local byte buffer.
                byte[] buffer = new byte[is.available()];
                // A single read of available() bytes; len is only logged, and the text is decoded
                // with the platform default charset.
                int len = is.read(buffer);
                LogUtils.debug("len=" + len);
                String jsonText = new String(buffer);
                Reader stringReader = new StringReader(jsonText);
                JsonReader reader = new JsonReader(stringReader);
                sdkInfoList = new ArrayList<>();

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (SmartSDKInfo.equals(name)) {
                        reader.beginArray();
                        // An IllegalStateException, such as an array entry that is not an object
                        // or a field that is not a string, is logged and the break leaves the
                        // outer loop with the reader still inside the array.
                        try {
                            while (reader.hasNext()) {
                                reader.beginObject();
                                SmartSDKInfo sdkInfo = new SmartSDKInfo();
                                // Unknown keys are skipped with skipValue so extra fields do not
                                // stop parsing; keys absent from an entry leave its fields null.
                                while (reader.hasNext()) {
                                    String _name = reader.nextName();
                                    if (pName.equals(_name)) {
                                        sdkInfo.setpName(reader.nextString());
                                    } else if (sVersion.equals(_name)) {
                                        sdkInfo.setsVersion(reader.nextString());
                                    } else if (rfu1.equals(_name)) {
                                        sdkInfo.setRfu1(reader.nextString());
                                    } else if (rfu2.equals(_name)) {
                                        sdkInfo.setRfu2(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                sdkInfoList.add(sdkInfo);
                                reader.endObject();
                            }
                        } catch (IllegalStateException e) {
                            LogUtils.error("read error");
                            break;
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

                reader.close();

            } catch (Exception e) {
                LogUtils.info("获取文件内容异常", e.toString());
                return null;
            }
            return sdkInfoList;
        }
    }


}
