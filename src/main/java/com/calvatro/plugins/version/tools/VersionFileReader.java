/*
 * Loads version rules as a map from dependency name to the set of versions listed for it, read
 * from a URL or a local file. Both sources pass each line to updateMap, which parses name:version
 * entries. A failed URL read yields null, while a failed local read yields whatever was parsed
 * before the failure.
 */
package com.calvatro.plugins.version.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class VersionFileReader {
     static Map<String, Set<String>> getVersionListFromRemote(String inputURL) {
         System.out.println("reading remote config:"+inputURL);
        InputStream ism = null;
        try {
            Map<String, Set<String>> versionMap = new HashMap<>();
            URL url = new URL(inputURL);
            ism = url.openStream();
            String str = IOUtils.toString(ism, "utf-8");
            String[] lines = str.split("\r\n|\n");
            for (String line : lines) {
                updateMap(versionMap, line);
            }
            System.out.println(versionMap.size() + " version rules found in file:" + inputURL);
            return versionMap;
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try{
                // ism stays null if the URL fails to open, and the resulting exception is
                // swallowed here.
                ism.close();
            }catch (Exception ex){}
        }
        return null;
    }
    /**
     * Any input starting with http, https included, is read as a URL; null input returns null.
     */
    public static Map<String, Set<String>> getVersionList(String input){
        if(input==null) return null;
        if(input.startsWith("http")){
            // 远程文件
            return getVersionListFromRemote(input);
        }else{
            // 本地文件
            return getVersionListFromFile(input);
        }
    }

    static Map<String,Set<String>> getVersionListFromFile(String filePath){
        System.out.println("reading local config:"+filePath);
        Map<String,Set<String>> versionMap = new HashMap<>();
        try (BufferedReader reader= new BufferedReader(new FileReader(new File(filePath)))) {
            while(reader.ready()){
                String dependVersion = reader.readLine();
                updateMap(versionMap, dependVersion);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        System.out.println(versionMap.size()+" version rules found in file:"+filePath);
        return versionMap;
    }

    /**
     * Splits at the last colon, so g:a:1.0 gives name g:a and version 1.0. Blank lines and lines
     * starting with # are skipped, but the # test runs before trimming, so an indented # line is
     * parsed. Lines without a colon, or starting with one, are ignored. Versions for each name
     * keep first-seen order and drop repeats.
     */
    private static void updateMap(Map<String, Set<String>> versionMap, String dependVersion) {
        if (!StringUtils.isBlank(dependVersion) && !dependVersion.startsWith("#")) {
            dependVersion = dependVersion.trim();
            int index = dependVersion.lastIndexOf(":");
            if (index <= 0) return;
            String name = dependVersion.substring(0,index);
            String version = dependVersion.substring(index+1);
            Set<String> currentPattern = null;
            if (versionMap.containsKey(name)) {
                currentPattern = versionMap.get(name);
            } else {
                currentPattern = new LinkedHashSet<>();
                versionMap.put(name, currentPattern);
            }
            currentPattern.add(version);
        }
    }
}
