/*
 * Maps XFile.FileType to and from an Integer database value through the enum's getValue and
 * fromInteger, with null mapping to null both ways. The Object overloads cast their argument and
 * hand off to the typed ones.
 */
package com.meltarix.portal.mobilemessenger.data;

public class FileTypeConverter {

    public Object convertToDatabaseValue(Object value) {
        return this.convertToDatabaseValue((XFile.FileType)value);
    }

    public Object convertToEntityProperty(Object value) {
        return this.convertToEntityProperty((Integer)value);
    }

    public XFile.FileType convertToEntityProperty(Integer integer) {
        XFile.FileType ret = null;
        if (integer != null) {
            ret = XFile.FileType.fromInteger(integer);
        }
        return ret;
    }

    public Integer convertToDatabaseValue(XFile.FileType fileType) {
        Integer ret = null;
        if (fileType != null) {
            ret = fileType.getValue();
        }
        return ret;
    }
}
