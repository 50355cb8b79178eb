/*
 * Reads and rewrites Maven pom.xml files with dom4j: it parses a pom, changes version text and
 * writes the whole document back pretty-printed. getVersionFromPom is the hub. Its map holds
 * elements of the parsed document, so setting their text and then saving that same document
 * persists the change. cleanPom separately removes duplicate dependencies and version properties
 * that no dependency references. getPomRootElement and getVersionFromPom accept a folder and then
 * use the pom.xml inside it.
 */
package com.calvatro.plugins.version.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class PomUtils {
    /**
     * Map key for the project/version element returned by getVersionFromPom.
     */
    public static final String VERSION_FIELD = "version";
    /**
     * Map key for properties/tag.version. The arrow form is only a key and never an XPath.
     */
    public static final String TAG_FIELD = "properties->tag.version";
    /**
     * Binds the prefix project to the POM 4.0.0 namespace, so XPath expressions used by
     * updateValue and getValue must use that prefix to match namespaced poms.
     */
    public static Map<String,String> pomSpaceMap = new HashMap<>();
    static {
        pomSpaceMap.put("project", "http://maven.apache.org/POM/4.0.0");
    }

    /**
     * Sets the text of the first node matching xPath and saves. A missing node throws, while a pom
     * that fails to parse is skipped because getPomRootElement then returns null.
     */
    public static void updateValue(String pomPath, String xPath,String newValue){
        Document document = getPomRootElement(pomPath);
        if(document!=null){
            XPath xPathObj = document.createXPath(xPath);
            xPathObj.setNamespaceURIs(pomSpaceMap);
            Node node = xPathObj.selectSingleNode(document);
            if (node==null) {
                throw new RuntimeException(xPath+" node not found at "+pomPath);
            }
            node.setText(newValue);
            saveDocument(document,pomPath);
        }
    }

    /**
     * Returns null only when the pom cannot be parsed; a parsed pom without the node throws.
     */
    public static String getValue(String pomPath, String xPath){
        Document document = getPomRootElement(pomPath);
        if(document!=null){
            XPath xPathObj = document.createXPath(xPath);
            xPathObj.setNamespaceURIs(pomSpaceMap);
            Node node = xPathObj.selectSingleNode(document);
            if (node!=null) {
                return node.getText();
            }
            throw new RuntimeException(xPath+" node not found at "+pomPath);
        }
        return null;

    }

    /**
     * The version is re-read through getProjectVersionString, which parses the file a second time.
     * The new value is written into the element from the first parse, and that document is the one
     * saved. CREATE_TAG leaves the project version alone. Only strategies with updateTag set touch
     * tag.version, which is always advanced with the CREATE_TAG rule whatever strategy was chosen.
     */
    public static void updateProjectVersion(String path,VersionUpdateStrategyEnum strategy){
        Map<String, Object> map = getVersionFromPom(path);
        if(map==null || map.get(VERSION_FIELD)==null){
            System.err.println("version not found for "+path);
            return;
        }
        Element element = (Element) map.get(VERSION_FIELD);
        if (strategy!=VersionUpdateStrategyEnum.CREATE_TAG) {
            String newVersion = VersionUtils.addVersion(getProjectVersionString(path, VERSION_FIELD), strategy);
            element.setText(newVersion);
        }
        if (map.get(TAG_FIELD)!=null && strategy.isUpdateTag()) {
            Element tagVersion  = (Element) map.get(TAG_FIELD);
             tagVersion.setText(VersionUtils.addVersion(tagVersion.getTextTrim(),VersionUpdateStrategyEnum.CREATE_TAG));
        }
        // The document and resolved path stored by getVersionFromPom are used, so a folder
        // argument saves to its pom.xml.
        Document document = (Document) map.get("document");
        if (document==null|| map.get("path")==null) {
            System.err.println("document not found for "+path);
        } else {
            saveDocument(document,(String) map.get("path"));
        }
    }

    /**
     * field is a map key such as VERSION_FIELD or TAG_FIELD, not an element name. The method
     * returns null when the pom fails to load or lacks that key.
     */
    public static String getProjectVersionString(String path, String field){
        Map<String, Object> map = getVersionFromPom(path);
        if(map==null || map.get(field)==null){
            return null;
        }
        Element element = (Element) map.get(field);
        System.out.println("version for "+path+" is "+element.getTextTrim());
        return element.getTextTrim();
    }

    /**
     * Overwrites the file at path. Failures are printed and not rethrown, so callers cannot detect
     * a failed save.
     */
    public static void saveDocument(Document doc,String path){
        try{
            OutputFormat format = OutputFormat.createPrettyPrint();  //有缩进
            XMLWriter writer = new XMLWriter(new FileOutputStream(path),format);
            writer.write(doc);
            writer.close();
            System.out.println("save "+ path+ " complete");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // pom 文件不需要外部实体
    private static SAXReader createSaxReader() throws SAXException {
        // Both external entity features are turned off before parsing. setFeature throws
        // SAXException if the parser does not support a feature.
        SAXReader saxReader = new SAXReader();
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return saxReader;
    }

    /**
     * Unlike getVersionFromPom, parses straight from the path and returns null on any failure
     * after printing the stack trace.
     */
    public static Document getPomRootElement(String path){
        File pomFile = new File(path);
        if(pomFile.isDirectory()) path=path+"/pom.xml";
        Document document = null;
        try {
            SAXReader saxReader = createSaxReader();
            document = saxReader.read(path);
        }catch (Exception e){
            e.printStackTrace();
        }
        return document;
    }

    /**
     * Result keys are path (the resolved pom file), document, VERSION_FIELD, and TAG_FIELD only
     * when properties/tag.version exists. A failed read gives null text and makes the StringReader
     * throw. That case, a root other than project and a missing project/version all return null.
     */
    public static Map<String,Object> getVersionFromPom(String path){
        Map<String,Object> result = new HashMap<>();
        File pomFile = new File(path);
        if(pomFile.isDirectory()) path=path+"/pom.xml";
        result.put("path",path);
        String xml = readToString(path);
        try {
            Document document = createSaxReader().read(new StringReader(xml));
            result.put("document",document);
            Element element = document.getRootElement();
            if(!"project".equalsIgnoreCase(element.getName())){
                throw new RuntimeException("invalid pom file, root element should be project, it's now "+element.getName());
            }
            // Only a direct child of project is taken, so a version inside parent does not count
            // and a pom that inherits its version yields null.
            Element version = element.element("version");
            if(version==null){
                throw new RuntimeException("invalid pom file,project->version not found in file:"+path);
            }
            result.put(VERSION_FIELD,version);
            try{
                // A missing properties element makes properties null and the next call throw. The
                // inner catch turns that into a message, so the result still carries the version.
                Element properties = element.element("properties");
                Element tagVersion = properties.element("tag.version");
                if(tagVersion!=null){
                    result.put(TAG_FIELD,tagVersion);
                }
            }catch (Exception e){
                System.out.println("properties->tag.version not found in file:"+path);
            }
            return result;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    public static String readToString(String fileName){
        try{
            return FileUtils.readFileToString(new File(fileName), "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes a file path, not a folder. Example: properties a.version=1 and b.version=2, and one
     * dependency with version ${a.version}. usefulKey ends as {${a.version}}, so versionMap keeps
     * only ${b.version} and b.version is removed. A pom without properties, or a dependency
     * lacking groupId or artifactId, throws into the outer catch and nothing is saved.
     */
    public static void cleanPom(String path){
        try{
            String xml = readToString(path);
            Document document = createSaxReader().read(new StringReader(xml));
            Element rootElement = document.getRootElement();
            // 第一轮，检查 dependencyManagement 或 dependencies下的所有版本号，记录被引用的 ${} 字段
            // 第二轮清理，检查 properties 下所有 version 字段，根据前面第一轮的结果，看最终是否用到，未用到的依赖字段，则移除
            HashMap<String, String> versionMap = new HashMap<>();
            Iterator<Element> pIt = rootElement.element("properties").elementIterator();
            // 记录 properties 里所有字段的值
            while (pIt.hasNext()) {
                Element property = pIt.next();
                // Keys take the ${name} form so they compare directly with dependency version
                // text.
                String versionKey = "${" + property.getQualifiedName() + "}";
                if (versionMap.containsKey(versionKey)) {
                    System.out.println("###### duplicate property:" + property.getQualifiedName() + " ######");
                } else {
                    versionMap.put(versionKey, property.getTextTrim());
                }
            }

            // 检查dependency version字段，找到有用的子字段
            Set<String> usefulKey = new HashSet<>();
            // When dependencyManagement exists, its dependencies are scanned, and the top-level
            // dependencies too.
            Element maDependencies = rootElement.element("dependencyManagement");
            // Both scans share usefulKey, so a property referenced in either dependency list
            // survives.
            if(maDependencies==null){
                System.out.println("dependencyManagement not found check dependencies versions");
                maDependencies = rootElement.element("dependencies");
            } else {
                maDependencies=maDependencies.element("dependencies");
                if (rootElement.element("dependencies")!=null) {
                    cleanDependenciesForElement(rootElement.element("dependencies"),versionMap,usefulKey);
                }
            }
            // 检查dependency下的所有version字段，及子项的版本号依赖
            if (maDependencies!=null) {
               cleanDependenciesForElement(maDependencies,versionMap,usefulKey);
            }

            // 删除无用的version
            if (versionMap.size()>0) {
                // 把usefulKey从 versionMap中移除
                if (usefulKey.size()>0) {
                    for (String s : usefulKey) {
                        versionMap.remove(s);
                    }
                }

                // 把versionMap剩下的进行移除
                Element properties =rootElement.element("properties");
                for (Iterator<Element> it = properties.elementIterator(); it.hasNext();) {
                    Element e = it.next();
                    // Only properties whose name contains version are candidates. tag.version,
                    // names matching ody.+ and any property found referenced are kept.
                    if (e.getName().contains("version")&&!e.getName().equals("tag.version") &&!e.getName().matches( "ody.+") && versionMap.containsKey("${"+e.getName()+"}")) {
                        System.out.println("removing unused properties:"+e.getName()+"->"+e.getText());
                        properties.remove(e);
                    }
                }
            }
            // 保存清理结果
            saveDocument(document, path);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 清理 dependencies 元素
     * @param dependenciesElement dependency 元素
     * @param versionMap 所有版本号元素and值
     * @param usefulKey 所有被dependency引用的版本字段
     */
    private static void cleanDependenciesForElement(Element dependenciesElement, HashMap<String, String> versionMap, Set<String> usefulKey) {
        // The key is groupId:artifactId, and a later dependency whose key is already recorded is
        // removed from the document through the iterator. Only entries with a version element are
        // recorded, so a repeat of a version-less dependency stays. A version equal to a ${}
        // placeholder marks that placeholder as used; the resolved value is only printed.
        Iterator<Element> iterator = dependenciesElement.elementIterator("dependency");
        LinkedHashMap<String, Object> dependencies = new LinkedHashMap<>();
        while (iterator.hasNext()){
            Element e = iterator.next();
            String key = e.element("groupId").getTextTrim()+":"+e.element("artifactId").getTextTrim();
            if (dependencies.containsKey(key)) {
                System.out.println("############## remove duplicate key: "+key+ " ##############");
                iterator.remove();
                continue;
            }
            if (e.element("version")!=null){
                String version = e.element("version").getTextTrim();
                if (versionMap.containsKey(version)){
                    usefulKey.add(version);
                    version = versionMap.get(version);
                }
                System.out.println(key+":"+version);
                dependencies.put(key,e);
            } else {
                System.out.println(key+ " have no version");
            }

        }
    }
}
