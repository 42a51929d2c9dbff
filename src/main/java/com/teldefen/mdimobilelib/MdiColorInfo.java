/*
 * Parses an XML colour element into either a solid colour or a two-stop linear gradient, and turns
 * that description into an Android Drawable. createFromXml fills the public fields, getDrawable
 * reads them to build a ColorDrawable or a gradient from MdiUtils, and drawableFromXml chains the
 * two.
 */
package com.teldefen.mdimobilelib;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.androidquery.util.XmlDom;

public class MdiColorInfo {
    
    public boolean isGradient = false;
    public int solidColor = 0;
    public int gradientStart = 0;
    public int gradientStop = 0;
    public boolean isVertical = false;
    
    /**
     * Returns null for null input. A linearGradient child takes precedence; otherwise the
     * element's own text is parsed as a solid colour. Color.parseColor throws
     * IllegalArgumentException on text it does not recognise, and that exception leaves this
     * method.
     */
    public static MdiColorInfo createFromXml(XmlDom xml) {
        if (xml == null) {
            return null;
        }
        MdiColorInfo res = new MdiColorInfo();
        
        // Check whether this is gradient
        if (xml.child("linearGradient") != null) {
            XmlDom gradientInfo = xml.child("linearGradient");
            res.isGradient = true;
            // Defaults to vertical when there is no direction child; any text other than vertical,
            // in any letter case, gives a horizontal gradient.
            String orientation = "vertical";
            if (gradientInfo.child("direction") != null) {
                orientation = gradientInfo.child("direction").text();
            }
            if (orientation.equalsIgnoreCase("vertical")) {
                res.isVertical = true;
            } else {
                res.isVertical = false;
            }
            // A missing startColor or stopColor leaves that end at 0, which Android reads as fully
            // transparent.
            if (gradientInfo.child("startColor") != null) {
                String colorStr = gradientInfo.child("startColor").text();
                res.gradientStart = Color.parseColor(colorStr);
            }
            if (gradientInfo.child("stopColor") != null) {
                String colorStr = gradientInfo.child("stopColor").text();
                res.gradientStop = Color.parseColor(colorStr);
            }
        } else {
            // This is a solid color.
            String bgColorStr = xml.text();
            res.isGradient = false;
            res.solidColor = Color.parseColor(bgColorStr);
        }
        return res;
    }
    
    public static Drawable drawableFromXml(XmlDom xml) {
        MdiColorInfo colorInfo = MdiColorInfo.createFromXml(xml);
        return colorInfo.getDrawable();
    }
    
    public Drawable getDrawable() {
        Drawable res;
        if (isGradient) {
            // 1 = vertical, 0 = horizontal
            res = MdiUtils.createDrawableGradient(gradientStart, gradientStop, isVertical ? 1 : 0);
        } else {
            res = new ColorDrawable(solidColor);
        }
        return res;
    }
    
    
    /**
     * Copies all five fields into a new instance, so the copy can be changed without affecting
     * this one.
     */
    public MdiColorInfo duplicate() {
        MdiColorInfo result = new MdiColorInfo();
        result.isGradient = isGradient;
        result.gradientStart = gradientStart;
        result.gradientStop = gradientStop;
        result.solidColor = solidColor;
        result.isVertical = isVertical;
        return result;
    }

}
