/*
 * Menu of create operations for App, each tied to the number the user types; convertFromType maps
 * that number back and returns null for unknown values, and getDesc lists "number : name" pairs,
 * one per line.
 */
package com.calvatro.plugins.version.tools;

public enum CreateTypeEnum {
    TAG(1),
    BUG_FIX_BRANCH(2);
    private int type;

    CreateTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static CreateTypeEnum convertFromType(int type) {
        for (CreateTypeEnum value : values()) {
            if (value.getType()==type) return value ;
        }
        return null;
    }

    public static String getDesc() {
        StringBuffer buffer = new StringBuffer();
        for (CreateTypeEnum value : values()) {
            buffer.append(value.getType());
            buffer.append(" : ");
            buffer.append(value.name());
            buffer.append("\r\n");
        }
        return buffer.toString();
    }
}
