/*
 * Stand-in for Spark's resource registry (org.jivesoftware.resource.SparkRes), which no
 * package registry serves. Every named icon is a blank 16x16 placeholder.
 */
package org.jivesoftware.resource;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class SparkRes {

    /**
     * Returns a blank icon for any resource name.
     */
    public static ImageIcon getImageIcon(String imageName) {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), imageName);
    }
}
