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

    /** Ikony okna od nejmenší; první (16 px) slouží i jako ikona v oznamovací oblasti. */
    static List<Image> appIcons() {
        // Every call builds new images; TYPE_INT_ARGB starts fully transparent, so each is blank.
        List<Image> icons = new ArrayList<>();
        for (int size : new int[]{16, 32, 64, 256}) {
            icons.add(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
        }
        return icons;
    }
}
