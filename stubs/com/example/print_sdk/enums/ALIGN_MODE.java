// Stand-in for the built-in printer's SDK (no registry serves it).
package com.example.print_sdk.enums;

public enum ALIGN_MODE {
    ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT
}
