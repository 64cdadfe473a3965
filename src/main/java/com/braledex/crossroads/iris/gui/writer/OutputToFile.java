package com.braledex.crossroads.iris.gui.writer;

import com.braledex.crossroads.iris.gui.objects.OutputObject;
import com.braledex.crossroads.phoenix.common.FileTools;

public class OutputToFile {

    /**
     * Writes the generated configuration over the file it was loaded from.
     * 
     * @param out
     * @throws Exception
     */

    public static final void writeConfiguration(OutputObject out) throws Exception {
        // Every caller shown passes bytes that have already passed schema validation.
        FileTools.updateTextFile(out.getPath(), out.getData(), false);
    }

}
