package nk2.utils;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Cuts an image into frames of one size.
 */
public class SpriteSheet {

    private Image sheet;
    private int frameWidth, frameHeight;

    public SpriteSheet(String path, byte frameWidth, byte frameHeight) throws IOException {
        sheet = Image.createImage(path);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * The frames left to right, then top to bottom, followed by their mirror images in reverse
     * order, so the mirror of frame i is at length - 1 - i.
     */
    public Image[] getFrames() {
        // Integer division drops partial frames at the right and bottom edges: a 100 px wide sheet
        // of 24 px frames has 4 columns.
        int columns = sheet.getWidth() / frameWidth;
        int count = columns * (sheet.getHeight() / frameHeight);
        Image[] frames = new Image[count * 2];
        for (int i = 0; i < count; i++) {
            int x = i % columns * frameWidth;
            int y = i / columns * frameHeight;
            frames[i] = Image.createImage(sheet, x, y, frameWidth, frameHeight, Sprite.TRANS_NONE);
            // With 3 frames the array has 6 entries, and the mirrors of frames 0, 1 and 2 sit at
            // 5, 4 and 3.
            frames[frames.length - 1 - i] = Image.createImage(sheet, x, y, frameWidth, frameHeight, Sprite.TRANS_MIRROR);
        }
        return frames;
    }
}
