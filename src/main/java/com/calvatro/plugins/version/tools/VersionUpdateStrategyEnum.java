/*
 * Version-update strategies picked by number in App; each carries a segment index, a release flag,
 * a removal index and whether tag.version is also advanced, which PomUtils reads when updating a
 * pom, while convertFromType and getDesc work as in CreateTypeEnum.
 */
package com.calvatro.plugins.version.tools;

public enum  VersionUpdateStrategyEnum {
    /**
     * The arguments are type, versionIndex, isRelease, removeVersionAfterIndex and updateTag, and
     * every constant uses the five-argument constructor.
     */
    NEW_BRANCH(1,2,false,3,false),      // 新建分支
    BRANCH_TO_TRUNK(2,0,true,3,true),   // 合并回主干
    BUG_FIX(3,3,true,3,true),              // bug 修复
    CREATE_TAG(4,3,true,4,true),          // 打包
    RELEASE(5,4,true,4,true);           // 正式发布
    private int type;
    private boolean isRelease;
    private int versionIndex;
    VersionUpdateStrategyEnum(int type){
        this.type = type;
    }
    VersionUpdateStrategyEnum(int type,int versionIndex, boolean isRelease){
        this.type = type;
        this.versionIndex = versionIndex;
        this.isRelease=isRelease;
    }

    VersionUpdateStrategyEnum(int type,int versionIndex, boolean isRelease,int removeVersionAfterIndex){
        this.type = type;
        this.versionIndex = versionIndex;
        this.isRelease=isRelease;
        this.removeVersionAfterIndex = removeVersionAfterIndex;
    }

    VersionUpdateStrategyEnum(int type,int versionIndex, boolean isRelease,int removeVersionAfterIndex,boolean updateTag){
        this.type = type;
        this.versionIndex = versionIndex;
        this.isRelease=isRelease;
        this.removeVersionAfterIndex = removeVersionAfterIndex;
        this.updateTag = updateTag;
    }

    public int getType() {
        return type;
    }
    /**
     * Field initializers run before any constructor body wherever they are written. These defaults
     * of 4 and false therefore hold only for the shorter constructors, which no constant uses.
     */
    private int removeVersionAfterIndex = 4;
    private boolean updateTag = false;

    public boolean isRelease() {
        return isRelease;
    }

    public int getVersionIndex() {
        return versionIndex;
    }

    public int getRemoveVersionAfterIndex() {
        return removeVersionAfterIndex;
    }

    public boolean isUpdateTag() {
        return updateTag;
    }

    /**
     * Constants are shared single instances, so this changes updateTag for every later use in the
     * JVM, including the check in PomUtils.updateProjectVersion.
     */
    public void setUpdateTag(boolean updateTag) {
        this.updateTag = updateTag;
    }

    public static VersionUpdateStrategyEnum convertFromType(int type) {
        for (VersionUpdateStrategyEnum value : values()) {
            if (value.getType()==type) return value ;
        }
        return null;
    }

    public static String getDesc() {
        StringBuffer buffer = new StringBuffer();
        for (VersionUpdateStrategyEnum value : values()) {
            buffer.append(value.getType());
            buffer.append(" : ");
            buffer.append(value.name());
            buffer.append("\r\n");
        }
        return buffer.toString();
    }
}
