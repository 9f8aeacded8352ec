// Stand-in for the built-in printer's SDK (no registry serves it).
package com.example.print_sdk.enums;

public enum MODE_ENLARGE {
    NORMAL, HEIGHT_DOUBLE, WIDTH_DOUBLE, HEIGHT_WIDTH_DOUBLE
}
