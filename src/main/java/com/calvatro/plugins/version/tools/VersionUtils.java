/*
 * Computes the next build version string. The strategy overload unpacks a
 * VersionUpdateStrategyEnum into a position, a release flag and a cut-off. The numeric overload
 * then takes the numeric part via getVersionFromString, bumps or time-stamps one position, pads
 * and truncates the parts, and splices the result back into the original text. Finally it adds or
 * strips -SNAPSHOT and logs each step to standard output.
 */
package com.calvatro.plugins.version.tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 版本升级工具类
 */
public class VersionUtils {
    public static final String VERSION_PATTERN = "([0-9\\.]*[0-9])";

    public static final String DEFAULT_VERSION = "1.0";//默认版本号


    public static String addVersion(String oldVersion, VersionUpdateStrategyEnum versionUpdateStrategy) {

        // Null or blank input comes back unchanged, with no SNAPSHOT handling.
        if (versionUpdateStrategy == null || oldVersion == null || oldVersion.trim().length() == 0) {
            System.out.println("invalid input skip version update oldVersion:" + oldVersion + " strategy:" + versionUpdateStrategy);
            return oldVersion;
        }
        System.out.println("update version " + oldVersion + " with strategy:" + versionUpdateStrategy);
        return addVersion(oldVersion, versionUpdateStrategy.getVersionIndex(), versionUpdateStrategy.isRelease(), versionUpdateStrategy.getRemoveVersionAfterIndex());
    }


    public static String addVersion(String version, int index, boolean isRelease, int removeIndex) {
        if (index > 4) { //更新的索引不能大于4
            System.out.println("update index: " + index + " > 4 skip version update");
            return version;
        }
        String versionStr = getVersionFromString(version);
        String[] versions = versionStr.split("\\.");
        List<String> versionList = new ArrayList<>();
        for (String s : versions) {
            versionList.add(s);
        }
        //假如版本号位数不足更新索引 补0到索引位
        if (versionList.size() < index) {
            // Padding ensures that get(index - 1) exists, so "1" with index 3 becomes [1,0,0].
            while (versionList.size() < index) {
                versionList.add("0");
            }
        }
        if (index > 0) {
            if (index < 4) { //普通序列号递增 如1.2.3.4 1.0.1.0-->1.1.0.0  110.1.1.1 --> 110.1.2.0
                String currentNum = versionList.get(index - 1);
                versionList.set(index - 1, String.valueOf(Integer.valueOf(currentNum) + 1));
                //更新索引之后的数据置0
                if (versionList.size() > index) {
                    for (int i = index; i < versionList.size(); i++) {
                        versionList.set(i, "0");
                    }
                }
            } else { //更新索引为4 则进行时间序列号更新
                SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
                // The fourth part is overwritten with the current local time, and later parts are
                // not zeroed.
                versionList.set(index - 1, format.format(new Date())); //yyMMddHHmm
            }
        } else {
            System.out.println("main version no need update");
        }
        //如果不到3位 则补齐3位
        while (versionList.size() < 3) {
            versionList.add("0");
        }
        StringBuffer sb = new StringBuffer();
        //生成新的版本号
        for (int i = 0; i < versionList.size() && i < removeIndex; i++) {
            sb.append(versionList.get(i));
            sb.append(".");
        }
        String newVersion = sb.toString();
        //去掉末尾的.符号
        if (newVersion.endsWith(".")) {
            newVersion = newVersion.replaceAll("\\.$", "");
        }
        // Only the numeric run is replaced, so surrounding text such as a "v" prefix or a
        // "-SNAPSHOT" suffix is kept.
        newVersion = version.replace(versionStr, newVersion);

        // Release checks for "-SNAPSHOT", but non-release checks for "SNAPSHOT" alone, so a
        // version ending in ".SNAPSHOT" gets no second suffix.
        if (isRelease && newVersion.contains("-SNAPSHOT")) {
            //release 去掉snapshot
            newVersion = newVersion.replace("-SNAPSHOT", "");
        } else if (!isRelease && !newVersion.contains("SNAPSHOT")) {
            //当下次是非release 则自动添加-SNAPSHOT
            newVersion = newVersion + "-SNAPSHOT";
        }
        System.out.println("update version " + version + " to " + newVersion);
        return newVersion;
    }

    /**
     * Returns the first run of digits and dots, up to its last digit, so "v1.2.3-SNAPSHOT" and
     * "1.2.3.RELEASE" yield "1.2.3".
     */
    static String getVersionFromString(String version) {

        if (version == null) {
            System.out.println("EMPTY VERSION");
            return DEFAULT_VERSION;
        }
        Pattern p = Pattern.compile(VERSION_PATTERN);
        Matcher matcher = p.matcher(version);
        if (matcher.find()) {
            return matcher.group();
        }
        System.out.println("INVALID VERSION " + version);
        return DEFAULT_VERSION;
    }

}
