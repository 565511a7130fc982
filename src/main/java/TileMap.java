/*
 * Draws the part of a tile grid around a camera point into a fixed-size view. paint fills the view
 * black, works out which columns and rows overlap it, and draws each cell's tile sprite, then its
 * overlay sprite when an overlay exists and the cell is not -1. The grid arrays are held by
 * reference, so changes written into them show on the next paint.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The tile map view. Tile t is sprite t (groups 12-15), drawn with its top-left at the cell's
 * corner. The tile arrays are shared with GameLevel, which writes new ids into them.
 */
public final class TileMap {
    private int viewW;
    private int viewH;
    private int tileW;
    private int tileH;
    private byte[] tiles;
    private byte[] overlay;
    private int cols;
    private int rows;

    public TileMap(int viewW, int viewH, int tileW, int tileH, byte[] tiles, byte[] overlay, int cols, int rows, boolean hasOverlay) {
        this.viewW = viewW;
        this.viewH = viewH;
        this.tileW = tileW;
        this.tileH = tileH;
        this.tiles = tiles;
        // Without an overlay the array is dropped and paint draws tiles only.
        this.overlay = hasOverlay ? overlay : null;
        this.cols = cols;
        this.rows = rows;
    }

    // paint draws the visible tiles every frame, so the camera and tile changes need no state.
    public void scrollTo(int camX, int camY) {
    }

    public void setViewport(int oldCamX, int oldCamY, int camX, int camY) {
    }

    public void redrawTile(int camX, int camY, int col, int row) {
    }

    /** Draws the view whose centre is the world point (camX, camY), its top-left at (x, y). */
    public void paint(Graphics g, int camX, int camY, int x, int y) {
        g.setColor(0);
        g.fillRect(x, y, viewW, viewH);
        int left = camX - (viewW >> 1);
        int top = camY - (viewH >> 1);
        // Negative edges clamp to the first cell: camX 50 with viewW 176 and 20-pixel tiles gives
        // left -38, col0 0 and col1 min(cols - 1, 137 / 20 = 6); the part left of the map stays
        // black.
        int col0 = left < 0 ? 0 : left / tileW;
        int row0 = top < 0 ? 0 : top / tileH;
        int col1 = Math.min(cols - 1, (left + viewW - 1) / tileW);
        int row1 = Math.min(rows - 1, (top + viewH - 1) / tileH);
        for (int row = row0; row <= row1; row++) {
            for (int col = col0; col <= col1; col++) {
                // Cells are row-major, cols per row.
                int cell = row * cols + col;
                // With left -38, column 0 lands 38 pixels into the view.
                int sx = x + col * tileW - left;
                int sy = y + row * tileH - top;
                // Ids are signed bytes, so values above 127 become negative and drawSprite draws
                // nothing for them.
                Resources.drawSprite(sx, sy, tiles[cell], g);
                if (overlay != null && overlay[cell] != -1) {
                    Resources.drawSprite(sx, sy, overlay[cell], g);
                }
            }
        }
    }
}
