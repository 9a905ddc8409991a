// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves: only
// the drawing call this game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws img anchored at (x, y); manipulation 0 draws it as it is, 180 turns it half round.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
