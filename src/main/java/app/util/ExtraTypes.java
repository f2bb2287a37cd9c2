/*
 * Holds one shared empty ExtraType array.
 */
package app.util;

public interface ExtraTypes {
    AppConstants.ExtraType[] emptyTypeList = new AppConstants.ExtraType[0];
}
