/*
 * Holds one print instruction sent from the JavaScript side. fastjson maps the keys type, text,
 * textBold, fontSize, alignment and lineNum onto these public fields, and the printer back ends
 * read them through the fields or the getters. A key missing from the JSON leaves its field at the
 * Java default: 0, false, or null for text.
 */
package com.wq.uniplugin_printer.model;

import com.alibaba.fastjson.annotation.JSONField;

public class PrintCell {

    /**
     * This module passes the numeric codes in type and alignment through unchanged; their meaning
     * is up to the printer back end that reads them.
     */
    @JSONField(name = "type")
    public int type;

    @JSONField(name = "text")
    public String text;

    @JSONField(name = "textBold")
    public boolean textBold;

    @JSONField(name = "fontSize")
    public int fontSize;

    @JSONField(name = "alignment")
    public int alignment;

    @JSONField(name = "lineNum")
    public int lineNum;

///////////////////////////////////////////////////////////////////////////
// getter & setter
///////////////////////////////////////////////////////////////////////////


    public int getAlignment() {
        return alignment;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getLineNum() {
        return lineNum;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public boolean isTextBold() {
        return textBold;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextBold(boolean textBold) {
        this.textBold = textBold;
    }

    public void setType(int type) {
        this.type = type;
    }
}
