// Stand-in for the tips overlay library (not served): the shape of the hole a tip cuts around its target.
package com.zenvetia.tipsmanager.enumlib;

public enum FocusRegionType {
    CIRCLE,
    RECT
}
