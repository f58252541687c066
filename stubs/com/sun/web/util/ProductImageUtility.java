/*
 * Stand-in for the console's product image renderer, which is not among these sources. It checks
 * that the application's app.xml is there, creates the output folder and writes one blank
 * placeholder image instead of rendering the product images.
 */
package com.sun.web.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ProductImageUtility {

    public ProductImageUtility(String consoleHome, String locale) {
    }

    public void createImagesFromAppxml(String which, String appXml, String outDir)
        throws IOException {
        if (!new File(appXml).isFile()) {
            throw new FileNotFoundException(appXml);
        }
        File out = new File(outDir);
        if (!out.isDirectory() && !out.mkdirs()) {
            throw new IOException("Cannot create " + outDir);
        }
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(img, "png", new File(out, "placeholder.png"));
    }
}
