/*
 * Appends each command's bytes, in call order, to one growing buffer, so a send carries their
 * concatenation.
 */
package com.zenvavia.printer;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes, text or printer commands, that Sam4sPrint.sendData sends in one go.
 */
public class Sam4sBuilder {
    ByteArrayOutputStream mCommandData = new ByteArrayOutputStream();

    public void addCommand(byte[] pData) {
        mCommandData.write(pData, 0, pData.length);
    }
}
