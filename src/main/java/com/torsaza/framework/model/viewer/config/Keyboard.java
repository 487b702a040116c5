package com.torsaza.framework.model.viewer.config;

/**
 * Viewer command sent by each key; 0 means the key is not used. keyNum is indexed by the digit.
 * Commands: 116 next page, 117 previous page, 120 full screen, 108 auto scroll / slide show,
 * 170/171 zoom in/out.
 */
public final class Keyboard {
    public int[] keyNum = new int[10];
    public int keyUp;
    public int keyDown;
    public int keyLeft;
    public int keyRight;
    public int keyEnter;
    public int keySpace;
    public int keyVolUp;
    public int keyVolDown;

    public Keyboard() {
        setTxtDefault();
    }

    private void setPageKeys() {
        for (int i = 0; i < keyNum.length; i++) {
            keyNum[i] = 0;
        }
        keyUp = 117;
        keyDown = 116;
        keyLeft = 117;
        keyRight = 116;
        keySpace = 116;
        keyVolUp = 117;
        keyVolDown = 116;
    }

    public void setTxtDefault() {
        setPageKeys();
        keyEnter = 120;
        keyNum[5] = 108;
    }

    public void setPicDefault() {
        setPageKeys();
        keyEnter = 108;
        keyNum[1] = 170;
        keyNum[3] = 171;
    }
}
