package com.miberen.mapapp;

import java.io.File;

/**
 * Base class for tile writers that use a file name that looks like &lt;actual file-name&gt;.dwn.
 */
public abstract class DownloadFileNamer implements TileWriter {

    /**
     * Same directory, name plus ".dwn": "tiles/1.png" becomes "tiles/1.png.dwn".
     */
    protected File toDownloadFile(File outFile) {
        return new File(outFile.getParentFile(), new StringBuilder(outFile.getName())
                .append(".dwn").toString());
    }
}
