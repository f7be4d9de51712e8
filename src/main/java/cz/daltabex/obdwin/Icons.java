/*
 * Supplies the application icons. The project has no icon art, so appIcons() returns blank
 * transparent placeholder images in the usual window sizes, smallest first, so that the first one
 * also serves as the tray icon.
 */
package cz.daltabex.obdwin;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Ikony aplikace (prázdné zástupné obrázky). */
final class Icons {

    private Icons() { }

    static List<Image> appIcons() {
        List<Image> icons = new ArrayList<>();
        for (int size : new int[]{16, 32, 64, 256}) {
            icons.add(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
        }
        return icons;
    }
}
