/*
 * Carries the class and field that were left empty; for class "MCSUser" and field "id", the
 * message reads "MCSUser.id must be set".
 */
package com.my.mcsocial;

/**
 * В переданных данных не заполнено поле, без которого действие невозможно.
 */
public class MCSIncompleteDataException extends MCSocialException {
    private final String mClassName;
    private final String mField;

    MCSIncompleteDataException(String className, String field) {
        super(-1, String.format("%s.%s must be set", className, field));
        mClassName = className;
        mField = field;
    }

    public String className() {
        return mClassName;
    }

    public String field() {
        return mField;
    }
}
